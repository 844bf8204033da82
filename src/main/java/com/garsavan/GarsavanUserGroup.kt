package com.garsavan

/** Whether the user gets the SDK's smart floors (TRIAL) or is kept out as the control (HOLDOUT). */
enum class GarsavanUserGroup { TRIAL, HOLDOUT }
