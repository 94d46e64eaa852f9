/*
 * Tags where a pushed run came from, each constant with a display label.
 */
package ge.devtool.app.testmanagement.model

enum class RunSource(val label: String) { DESKTOP("Desktop"), CI("CI") }
