package io.github.cottonmc.prefabmod

import java.io.File

/**
 * Sets the project folder up from the template unpacked into its `.data/`: the contents of the
 * archive's top folder are copied into the project folder, overwriting what is there.
 */
fun setupEnvironment() {
    val dataDir = File(Application.folder, ".data")
    // !! throws if .data is missing or unreadable; single() throws unless it holds exactly one
    // folder.
    dataDir.listFiles { file -> file.isDirectory }!!.single()
        .copyRecursively(Application.folder, overwrite = true)
}
