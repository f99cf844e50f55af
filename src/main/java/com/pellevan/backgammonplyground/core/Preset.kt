/*
 * Pairs a preset's name and description with the MistakeRate it carries.
 */
package com.pellevan.backgammonplyground.core

data class Preset(val name: String, val description: String, val rate: MistakeRate)
