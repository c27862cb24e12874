// Stand-in for the terminal emulator library's style state: the current text style (this plain emulator keeps none).
package com.jediterm.terminal.model

class StyleState
