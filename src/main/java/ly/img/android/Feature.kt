/*
 * Lists the editor's optional features; SettingsList.hasFeature checks whether one was passed in.
 */
package ly.img.android

/**
 * The editor's features. A feature is on when the app's SettingsList was created with it.
 */
enum class Feature {
    ALLOW_CUSTOM_ASSET,
    STICKER,
    BRUSH,
    FRAME,
    OVERLAY,
    FOCUS,
    TEXT,
    TEXT_DESIGN
}
