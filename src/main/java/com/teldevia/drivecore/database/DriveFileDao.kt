/*
 * Queries and writes the cached drive_files table: listing a folder's children, looking up and
 * searching entries, counting media by MIME prefix, and bulk writes through REPLACE inserts. Reads
 * return one-off snapshots, except getByParentFlow, which re-emits whenever the table changes.
 */
package com.teldevia.drivecore.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DriveFileDao {

    /**
     * Folders sort first because is_folder is stored as 1 or 0, then by name; rows whose parent_id
     * is null never match.
     */
    @Query("SELECT * FROM drive_files WHERE parent_id = :parentId ORDER BY is_folder DESC, name ASC")
    fun getByParentFlow(parentId: String): Flow<List<DriveFileEntity>>

    @Query("SELECT * FROM drive_files WHERE parent_id = :parentId ORDER BY is_folder DESC, name ASC")
    suspend fun getByParent(parentId: String): List<DriveFileEntity>

    @Query("SELECT * FROM drive_files WHERE id = :id")
    suspend fun getById(id: String): DriveFileEntity?

    @Query("SELECT * FROM drive_files WHERE is_folder = 1 ORDER BY name ASC")
    suspend fun getAllFolders(): List<DriveFileEntity>

    /**
     * modified_time is compared as text, so newest-first holds only while every value uses the
     * same sortable format.
     */
    @Query("SELECT * FROM drive_files WHERE mime_type LIKE 'video/%' ORDER BY modified_time DESC LIMIT :limit")
    suspend fun getRecentMedia(limit: Int = 50): List<DriveFileEntity>

    @Query("SELECT COUNT(*) FROM drive_files WHERE mime_type LIKE 'video/%'")
    suspend fun getVideoCount(): Int

    @Query("SELECT COUNT(*) FROM drive_files WHERE mime_type LIKE 'audio/%'")
    suspend fun getAudioCount(): Int

    /**
     * Substring match on name or id; SQLite LIKE ignores ASCII case, and % or _ inside the query
     * act as wildcards.
     */
    @Query("SELECT * FROM drive_files WHERE name LIKE '%' || :query || '%' OR id LIKE '%' || :query || '%'")
    suspend fun search(query: String): List<DriveFileEntity>

    @Query("SELECT COUNT(*) FROM drive_files")
    suspend fun getCount(): Int

    @Query("DELETE FROM drive_files WHERE parent_id = :parentId")
    suspend fun deleteByParent(parentId: String)

    @Query("DELETE FROM drive_files WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM drive_files")
    suspend fun deleteAll()

    /**
     * REPLACE removes any row with the same id before inserting, so writing an entry again
     * refreshes it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: DriveFileEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<DriveFileEntity>)

    @Update
    suspend fun update(entity: DriveFileEntity)

    @Delete
    suspend fun delete(entity: DriveFileEntity)
}
