package io.github.cottonmc.prefabmod

import java.util.concurrent.FutureTask

import javafx.application.Platform
import javafx.scene.control.Label
import javafx.stage.Stage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MainTest {

    @get:Rule
    val temp = TemporaryFolder()

    companion object {
        lateinit var stage: Stage

        fun <T> onFx(block: () -> T): T = FutureTask(block).also { Platform.runLater(it) }.get()

        @BeforeClass
        @JvmStatic
        fun start() {
            Platform.startup {}
            stage = onFx { Stage().also { Application().start(it) } }
        }
    }

    private val controls get() = stage.scene.root.childrenUnmodifiable

    @Test
    fun startShowsSetupWindowFollowingTheFolder() {
        val folder = temp.newFolder()
        val labels = onFx {
            Application.folder = folder
            controls.filterIsInstance<Label>().map { it.text }
        }
        assertEquals("Prefabmod Setup", stage.title)
        assertTrue(folder.path in labels)
    }
}
