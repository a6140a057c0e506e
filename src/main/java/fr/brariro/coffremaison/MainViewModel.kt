package fr.brariro.coffremaison

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import fr.brariro.coffremaison.data.AttachmentEntity
import fr.brariro.coffremaison.data.NoteEntity
import fr.brariro.coffremaison.data.ProjectEntity
import fr.brariro.coffremaison.security.CryptoManager
import java.io.DataOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {
    val crypto = CryptoManager()
    val dao = (app as CoffreMaisonApp).db.dao()
    /** Written from IO threads by MainViewModelThumbnail. */
    val thumbCache = ConcurrentHashMap<Long, ImageBitmap>()
    /** Buffered, so that tryEmit from any thread delivers. */
    val errors = MutableSharedFlow<String>(extraBufferCapacity = 16)
    private val attachmentsDir = File(app.filesDir, "attachments")

    val projects: Flow<List<Project>> = MainViewModelProjectsFlow(dao.projects(), this)
    fun notes(projectId: Long): Flow<List<Note>> = MainViewModelNotesFlow(dao.notes(projectId), this).catch { report(it) }
    fun attachments(projectId: Long): Flow<List<Attachment>> =
        AttachmentsFlowMapper(dao.attachments(projectId), this).catch { report(it) }

    suspend fun thumbnail(attachment: Attachment) = withContext(Dispatchers.IO) { MainViewModelThumbnail(attachment, this@MainViewModel)() }
    suspend fun renderPdf(attachment: Attachment, page: Int) = withContext(Dispatchers.IO) { MainViewModelRenderPdf(attachment, this@MainViewModel, page)() }
    suspend fun fullImage(attachment: Attachment) = withContext(Dispatchers.IO) { loadFullImage(this@MainViewModel, attachment) }

    private fun report(error: Throwable) = errors.tryEmit("Erreur : ${error.message ?: error.javaClass.simpleName}")

    private fun launchIo(block: suspend () -> Unit) = viewModelScope.launch(Dispatchers.IO) { runCatching { block() }.onFailure(::report) }

    fun addProject(title: String, category: String) = launchIo {
        dao.addProject(ProjectEntity(titleCipher = crypto.encrypt(title), category = category))
    }

    fun updateProject(project: Project, title: String, category: String) = launchIo {
        dao.updateProject(project.entity.copy(titleCipher = crypto.encrypt(title), category = category, updatedAt = System.currentTimeMillis()))
    }

    /** The DAO deletes only the row, so the project's notes and documents go first. */
    fun deleteProject(project: Project) = launchIo {
        dao.notesOnce(project.entity.id).forEach { dao.deleteNote(it) }
        dao.attachmentsOnce(project.entity.id).forEach { removeAttachment(it) }
        dao.deleteProject(project.entity)
    }

    fun addNote(projectId: Long, title: String, body: String) = launchIo {
        dao.addNote(NoteEntity(projectId = projectId, titleCipher = crypto.encrypt(title), bodyCipher = crypto.encrypt(body)))
    }

    fun updateNote(note: Note, title: String, body: String) = launchIo {
        dao.updateNote(note.entity.copy(titleCipher = crypto.encrypt(title), bodyCipher = crypto.encrypt(body), updatedAt = System.currentTimeMillis()))
    }

    fun deleteNote(note: Note) = launchIo { dao.deleteNote(note.entity) }

    fun addAttachment(projectId: Long, uri: Uri) = launchIo {
        val resolver = getApplication<Application>().contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "document"
        val bytes = checkNotNull(resolver.openInputStream(uri)) { "Fichier illisible" }.use { it.readBytes() }
        val fileName = UUID.randomUUID().toString()
        attachmentsDir.mkdirs()
        File(attachmentsDir, fileName).writeBytes(crypto.encryptBytes(bytes))
        dao.addAttachment(AttachmentEntity(projectId = projectId, displayNameCipher = crypto.encrypt(name),
            mimeTypeCipher = crypto.encrypt(resolver.getType(uri) ?: "application/octet-stream"), localFileName = fileName))
    }

    /** A blank title or contractor is stored as null. */
    fun updateAttachment(attachment: Attachment, title: String, documentDate: Long?, amountCents: Long?, contractor: String) = launchIo {
        dao.updateAttachment(attachment.entity.copy(
            titleCipher = title.ifBlank { null }?.let(crypto::encrypt), documentDate = documentDate,
            amountCents = amountCents, contractorCipher = contractor.ifBlank { null }?.let(crypto::encrypt)))
    }

    fun deleteAttachment(attachment: Attachment) = launchIo { removeAttachment(attachment.entity) }

    private suspend fun removeAttachment(entity: AttachmentEntity) {
        dao.deleteAttachment(entity)
        File(attachmentsDir, entity.localFileName).delete()
        thumbCache.remove(entity.id)
    }

    /** Decrypts the document into cacheDir and gives its FileProvider content Uri, or null on failure. */
    suspend fun share(attachment: Attachment): Uri? = withContext(Dispatchers.IO) {
        runCatching {
            val app = getApplication<Application>()
            val file = File(app.cacheDir, "share_${attachment.entity.id}_${attachment.displayName.replace('/', '_')}")
            file.writeBytes(crypto.decryptBytes(File(attachmentsDir, attachment.entity.localFileName).readBytes()))
            FileProvider.getUriForFile(app, "${app.packageName}.files", file)
        }.onFailure(::report).getOrNull()
    }

    fun exportBackup(password: String, uri: Uri) = viewModelScope.launch(Dispatchers.IO) { exportPortableBackup(this@MainViewModel, password, uri) }

    fun writeOptionalString(output: DataOutputStream, value: String?) {
        output.writeBoolean(value != null)
        if (value != null) output.writeUTF(value)
    }

    fun writeOptionalLong(output: DataOutputStream, value: Long?) {
        output.writeBoolean(value != null)
        if (value != null) output.writeLong(value)
    }
}
