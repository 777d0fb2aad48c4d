/*
 * Gives a TornadoFX setup window where the user picks a project folder and then installs a
 * template into that folder's .data subdirectory. The chosen folder is stored in
 * Application.folder, and a label bound to Application.folderProperty() displays it. Install
 * clears .data on the UI thread, then runs the size probe, streamed download, unzip and
 * setupEnvironment on a background task. Download progress is posted back to the bar through
 * Platform.runLater.
 */
package io.github.cottonmc.prefabmod

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.text.TextAlignment

import net.lingala.zip4j.ZipFile

import tornadofx.Dimension
import tornadofx.View
import tornadofx.action
import tornadofx.alert
import tornadofx.button
import tornadofx.chooseDirectory
import tornadofx.label
import tornadofx.progressbar
import tornadofx.runAsync
import tornadofx.style
import tornadofx.vbox

class Main : View("Prefabmod Setup") {

    /**
     * The bar is built outside the vbox and appended at the end of root, so it sits below the
     * install button.
     */
    val progressBar = progressbar(0.0) {}

    override val root = vbox {
        label("Prefabmod Setup") {
            style {
                fillWidth = true
                minHeight = Dimension(10.0, Dimension.LinearUnits.px)
                textAlignment = TextAlignment.CENTER
            }
        }

        button("Select project folder") {
            action {
                // The dialog opens at the user's home directory and returns null when it is
                // cancelled.
                val directory = chooseDirectory("Select targetFolder", File(System.getProperty("user.home")))
                if (directory == null) {
                    alert(
                        Alert.AlertType.ERROR, "Error", "No directory selected!"
                    )
                } else {
                    Application.folder = directory
                }
            }
        }
        label("Selected folder:")

        label(Application.folderProperty())

        button("Install required files") {
            action {
                val dataDir = File(Application.folder.absolutePath + "/.data")
                // Deleting first removes any earlier zip and extracted files, so each install
                // starts from an empty .data folder.
                dataDir.deleteRecursively()
                dataDir.mkdirs()
                val buildscriptZip =
                    File(dataDir.absolutePath + "/buildscript.zip")
                // The network and disk work below runs off the JavaFX thread, so the window stays
                // responsive.
                runAsync {
                    try {
                        val url =
                            URL(System.getProperty("templateUrl", "https://github.com/CottonMC/Prefabmod-Template-Fabric/archive/master.zip"))
                        val fileSize = url.getFileSize()
                        var progress = 0
                        Platform.runLater {
                            progressBar.progress = 0.0
                        }
                        BufferedInputStream(url.openStream()).use {
                            FileOutputStream(buildscriptZip).use { fileOutputStream ->
                                val dataBuffer =
                                    ByteArray(1024)
                                var bytesRead = 0
                                // read returns the number of bytes it read, or -1 at end of
                                // stream. The also block stores that count before the test. A
                                // 2500-byte body reads 1024, 1024 and 452 bytes, then -1.
                                while (it.read(
                                        dataBuffer,
                                        0,
                                        dataBuffer.size
                                    ).also {
                                        bytesRead = it
                                    } != -1) {
                                    fileOutputStream.write(
                                        dataBuffer,
                                        0,
                                        bytesRead
                                    )
                                    progress += bytesRead
                                    // The count is taken here, on the reading thread; UI state is changed
                                    // only on the JavaFX thread, hence runLater.
                                    val received = progress
                                    Platform.runLater {
                                        // For example, after 2048 of 4096 bytes the bar shows 0.5.
                                        progressBar.progress = received / fileSize.toDouble()
                                    }
                                    println("downloading $progress")
                                }
                            }
                        }
                    } catch (e: IOException) {
                        // Wrapping the exception makes the background task fail, so no extraction
                        // or setup follows a failed download.
                        throw RuntimeException(e)
                    }
                    println("download successfull")
                    // The archive is unpacked into .data, next to the zip itself.
                    ZipFile(buildscriptZip).extractAll(dataDir.absolutePath)
                    setupEnvironment()
                }
            }
        }

        children.add(progressBar)
    }

    /**
     * Switches HTTP connections to a HEAD request so only headers are fetched. getInputStream
     * forces the request to be sent before contentLength is read, and the finally block
     * disconnects HTTP connections.
     */
    private fun URL.getFileSize(): Int {
        var conn: URLConnection? = null
        return try {
            conn = this.openConnection()
            if (conn is HttpURLConnection) {
                conn.requestMethod = "HEAD"
            }
            conn.getInputStream()
            conn.contentLength
        } catch (e: IOException) {
            throw RuntimeException(e)
        } finally {
            if (conn is HttpURLConnection) {
                conn.disconnect()
            }
        }
    }
}
