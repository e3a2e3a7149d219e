package messaging

/** Where the reply to a channel message goes. */
interface ReplySink
