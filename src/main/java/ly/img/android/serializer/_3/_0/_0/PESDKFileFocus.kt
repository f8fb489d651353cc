/*
 * The focus kinds of the file model. FileMapper picks the subclass from the options' type tag:
 * radial, linear, mirrored or gaussian. An unknown tag reads as null, so the focus operation keeps
 * its default, a plain base object.
 */
package ly.img.android.serializer._3._0._0

/** The base of the four focus kinds; without a kind it stands for no focus. */
open class PESDKFileFocusOptions

class PESDKFileRadialFocus : PESDKFileFocusOptions() {
    var options = PESDKFileRadialFocusOptions()
}

class PESDKFileRadialFocusOptions {
    var start = PESDKFileVector()
    var end = PESDKFileVector()
    var blurRadius = 0.0
    var gradientRadius = 0.0
}

class PESDKFileLinearFocus : PESDKFileFocusOptions() {
    var options = PESDKFileLinearFocusOptions()
}

class PESDKFileLinearFocusOptions {
    var start = PESDKFileVector()
    var end = PESDKFileVector()
    var blurRadius = 0.0
}

class PESDKFileMirroredFocus : PESDKFileFocusOptions() {
    var options = PESDKFileMirroredFocusOptions()
}

class PESDKFileMirroredFocusOptions {
    var start = PESDKFileVector()
    var end = PESDKFileVector()
    var size = 0.0
    var gradientSize = 0.0
    var blurRadius = 0f
}

class PESDKFileGaussianFocus : PESDKFileFocusOptions() {
    var options = PESDKFileGaussianFocusOptions()
}

class PESDKFileGaussianFocusOptions {
    var blurRadius = 0.0
}
