package com.garsavan.internal.service

/** Created by the container on first access; no member of it is called in this SDK version. */
class TestUserChecker
