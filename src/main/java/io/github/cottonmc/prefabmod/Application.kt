/*
 * Launches a TornadoFX app showing Main and holds the project folder in one shared observable
 * property.
 */
package io.github.cottonmc.prefabmod

import java.io.File

import javafx.beans.property.SimpleObjectProperty

import tornadofx.App
import tornadofx.getValue
import tornadofx.launch
import tornadofx.setValue

class Application : App(Main::class) {

    companion object {
        private val folderProperty = SimpleObjectProperty<File>()
        /**
         * Reads and writes go through folderProperty.
         */
        var folder: File by folderProperty
        fun folderProperty() = folderProperty
    }
}

fun main(args: Array<String>) = launch<Application>(args)
