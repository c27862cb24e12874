// Stand-in for the terminal emulator library's selection: a selected region of the terminal (only named as a type here).
package com.jediterm.terminal.model

class TerminalSelection
