/*
 * Names the two tabs of the main screen, list and map.
 */
package com.taldavo.ui.main

enum class MainTab { LIST, MAP }
