package channel

/** Handles a method call that arrives on a channel. */
interface CallHandler {
    fun onMethodCall(call: ChannelCall, result: ChannelResult)
}
