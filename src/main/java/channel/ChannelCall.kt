package channel

/** A method call that arrives on a channel. */
class ChannelCall(val method: String)
