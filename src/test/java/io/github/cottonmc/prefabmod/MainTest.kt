/*
 * Tests the setup window by starting JavaFX once, building one stage from Application and touching
 * the UI from test threads only through onFx. The install tests point the templateUrl system
 * property at a local zip file or a loopback HTTP server, fire the install button, then check the
 * project folder.
 */
package io.github.cottonmc.prefabmod

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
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

import kotlin.concurrent.thread

class MainTest {

    @get:Rule
    val temp = TemporaryFolder()

    companion object {
        lateinit var stage: Stage

        // Runs block on the JavaFX thread and waits for its result; an exception thrown in block
        // comes back from get wrapped in an ExecutionException.
        fun <T> onFx(block: () -> T): T = FutureTask(block).also { Platform.runLater(it) }.get()

        @BeforeClass
        @JvmStatic
        fun start() {
            // Starting the toolkit a second time throws IllegalStateException, so it happens once
            // for the whole class.
            Platform.startup {}
            stage = onFx { Stage().also { Application().start(it) } }
        }
    }

    /**
     * A getter, so each use reads the children of the scene's current root.
     */
    private val controls get() = stage.scene.root.childrenUnmodifiable

    @Test
    fun startShowsSetupWindowFollowingTheFolder() {
        val folder = temp.newFolder()
        val labels = onFx {
            // The folder is set before the labels are read, so the check needs a view that follows
            // folder changes.
            Application.folder = folder
            controls.filterIsInstance<Label>().map { it.text }
        }
        assertEquals("Prefabmod Setup", stage.title)
        assertTrue(folder.path in labels)
    }

    /**
     * Holds a single entry under one top-level folder, template-master.
     */
    private fun templateArchive() = temp.newFile("master.zip").also { archive ->
        ZipOutputStream(archive.outputStream()).use {
            it.putNextEntry(ZipEntry("template-master/build.gradle"))
            it.write("template".toByteArray())
        }
    }

    private fun install(folder: File) = onFx {
        Application.folder = folder
        controls.filterIsInstance<Button>().single { it.text == "Install required files" }.fire()
    }

    @Test
    fun installReplacesDataAndSetsTheFolderUp() {
        System.setProperty("templateUrl", templateArchive().toURI().toString())
        val folder = temp.newFolder()
        val stale = File(folder, ".data/stale").apply { parentFile.mkdirs(); createNewFile() }
        val buildFile = File(folder, "build.gradle").apply { writeText("old") }

        install(folder)
        // Fire returns before the result may exist, so this polls up to 100 times at 100 ms, about
        // 10 seconds.
        for (i in 1..100) {
            if (buildFile.readText() == "template") break
            Thread.sleep(100)
        }

        assertEquals("template", buildFile.readText())
        assertFalse(stale.exists())
        assertEquals(1.0, onFx { controls.filterIsInstance<ProgressBar>().single().progress }, 0.0)
    }

    @Test
    fun installStopsWhenTheConnectionDrops() {
        val bytes = templateArchive().readBytes()
        // Sends the whole archive but resets the connection before the announced length is reached.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) server.accept().use { socket ->
                val request = socket.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${bytes.size + 1}\r\n\r\n".toByteArray())
                // Only GET receives a body; any other method, such as HEAD, sees just the header
                // with the length.
                if (request.first().startsWith("GET")) {
                    socket.getOutputStream().write(bytes)
                    Thread.sleep(300)
                    // Linger 0 makes the close at the end of use send a reset instead of a normal
                    // shutdown.
                    socket.setSoLinger(true, 0)
                }
            }
        }
        System.setProperty("templateUrl", "http://${server.inetAddress.hostAddress}:${server.localPort}/master.zip")
        val failure = CompletableFuture<Throwable>()
        // The first uncaught exception on any thread completes failure.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failure.complete(e) }
        val folder = temp.newFolder()
        val buildFile = File(folder, "build.gradle").apply { writeText("old") }

        install(folder)

        // Throws TimeoutException if no thread fails within 10 seconds.
        failure.get(10, TimeUnit.SECONDS)
        // The failed download leaves the existing build file unchanged.
        assertEquals("old", buildFile.readText())
    }
}
