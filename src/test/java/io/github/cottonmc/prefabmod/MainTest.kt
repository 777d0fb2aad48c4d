package io.github.cottonmc.prefabmod

import java.io.File
import java.util.concurrent.FutureTask
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.stage.Stage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    @Test
    fun installReplacesDataAndSetsTheFolderUp() {
        val archive = temp.newFile("master.zip")
        ZipOutputStream(archive.outputStream()).use {
            it.putNextEntry(ZipEntry("template-master/build.gradle"))
            it.write("template".toByteArray())
        }
        System.setProperty("templateUrl", archive.toURI().toString())
        val folder = temp.newFolder()
        val stale = File(folder, ".data/stale").apply { parentFile.mkdirs(); createNewFile() }
        val buildFile = File(folder, "build.gradle").apply { writeText("old") }

        onFx {
            Application.folder = folder
            controls.filterIsInstance<Button>().single { it.text == "Install required files" }.fire()
        }
        for (i in 1..100) {
            if (buildFile.readText() == "template") break
            Thread.sleep(100)
        }

        assertEquals("template", buildFile.readText())
        assertFalse(stale.exists())
        assertEquals(1.0, onFx { controls.filterIsInstance<ProgressBar>().single().progress }, 0.0)
    }
}
