package concurrent

import com.google.common.util.concurrent.ListenableFuture

/** A future result, backed by [future]. */
class FutureResult(future: ListenableFuture<Any?>) : ListenableFuture<Any?> by future
