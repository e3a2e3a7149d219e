package pipeline

import processing.ImagePacket

/** A captured packet and the quality to encode it at. */
class CaptureInput(val packet: ImagePacket, val jpegQuality: Int)
