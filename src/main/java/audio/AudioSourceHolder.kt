package audio

import java.util.concurrent.Executor

/** An audio [source] to release on [executor]. */
class AudioSourceHolder(val executor: Executor, val source: AutoCloseable)
