// Stand-in for androidx.lifecycle:lifecycle-process (an AAR no registry here serves):
// one process-wide owner whose Lifecycle the host (or a test) moves with moveTo().
package androidx.lifecycle

class ProcessLifecycleOwner private constructor() : LifecycleOwner {
    private val registry = SimpleLifecycle(this)
    override val lifecycle: Lifecycle get() = registry

    /** Moves the process lifecycle to [state], sending each event in between to the observers. */
    fun moveTo(state: Lifecycle.State) = registry.moveTo(state)

    companion object {
        private val instance = ProcessLifecycleOwner()
        @JvmStatic fun get(): ProcessLifecycleOwner = instance
    }
}

internal class SimpleLifecycle(private val owner: LifecycleOwner) : Lifecycle() {
    private val observers = java.util.concurrent.CopyOnWriteArrayList<LifecycleObserver>()
    @Volatile private var state = State.CREATED

    override val currentState: State get() = state

    override fun addObserver(observer: LifecycleObserver) {
        observers.add(observer)
        var reached = State.INITIALIZED
        while (reached < state) {
            val event = Event.upTo(reached.next()) ?: break
            dispatch(observer, event)
            reached = event.targetState
        }
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    fun moveTo(target: State) {
        while (state != target) {
            val event = (if (state < target) Event.upFrom(state) else Event.downFrom(state)) ?: return
            state = event.targetState
            observers.forEach { dispatch(it, event) }
        }
    }

    private fun State.next(): State = State.values()[ordinal + 1]

    /**
     * An observer that implements both DefaultLifecycleObserver and LifecycleEventObserver gets
     * only the DefaultLifecycleObserver calls in this stub. androidx calls both. Other observer
     * kinds get nothing here.
     */
    private fun dispatch(observer: LifecycleObserver, event: Event) {
        when (observer) {
            is DefaultLifecycleObserver -> when (event) {
                Event.ON_CREATE -> observer.onCreate(owner)
                Event.ON_START -> observer.onStart(owner)
                Event.ON_RESUME -> observer.onResume(owner)
                Event.ON_PAUSE -> observer.onPause(owner)
                Event.ON_STOP -> observer.onStop(owner)
                Event.ON_DESTROY -> observer.onDestroy(owner)
                else -> Unit
            }
            is LifecycleEventObserver -> observer.onStateChanged(owner, event)
        }
    }
}
