/*
 * Saves one position into a folder of a new database in a temp directory, exports that folder as
 * text and removes everything. It then imports the text into a folder named Back and expects
 * exactly one position there with the same XGID.
 */
package com.pellevan.backgammonplyground.data

import com.pellevan.backgammonplyground.core.StudyPosition
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class PositionsRepositoryTest {

    @Test
    fun positionsInAFolderExportAndImportAgain(): Unit = runBlocking {
        val dir = Files.createTempDirectory("plyground").toFile()
        val db = AppDatabase.create(File(dir, "plyground.db").path)
        val positions = PositionsRepository(db)
        val p = StudyPosition.parse("XGID=-b--B-D-C----D-b-d-dc-B---:0:0:1:53:0:8:1:9:10")
        val folder = positions.createCategory("Openings")
        positions.save(p, "test", "", listOf(folder))

        val text = positions.export(listOf(folder))
        positions.removeAll()
        // import_ is given the parsed preview of the exported text and returns how many positions
        // it added.
        val added = positions.import_(positions.preview(text), emptySet(), "Back")

        assertEquals(1, added)
        val back = positions.categories().single { it.name == "Back" }
        assertEquals(p.xgid, positions.positions(back.id).single().position.xgid)
        // The database is closed before its folder is deleted.
        db.close()
        dir.deleteRecursively()
    }
}
