package ge.devtool.app.model

/** The platform of the device a scenario ran on. */
enum class DevicePlatform { ANDROID, IOS }
