// Stand-in for the camera library's quirk of the same name, which no registry here serves: a plain
// marker class, found in a QuirkSet by its class.
package androidx.camera.core.internal.compat.quirk

class IncorrectJpegMetadataQuirk
