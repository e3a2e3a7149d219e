package imagesave

/** How a bitmap is saved: [format] 0 is PNG, any other JPEG. */
class SaveOptions(val format: Int, val quality: Int)
