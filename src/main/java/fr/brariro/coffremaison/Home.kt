package fr.brariro.coffremaison

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import fr.brariro.coffremaison.security.AppLockManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** theme is "light", "dark" or "system" (follows the system). */
@Composable
fun AppTheme(theme: String, content: @Composable () -> Unit) {
    val dark = if (theme == "system") isSystemInDarkTheme() else theme == "dark"
    MaterialTheme(if (dark) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize(), content = content)
    }
}

/** Only a successful authentication calls onUnlocked; an error or a cancel shows its message. */
@Composable
fun Lock(activity: FragmentActivity, lockManager: AppLockManager, onUnlocked: () -> Unit) {
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(16.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Text("Coffre verrouillé", style = MaterialTheme.typography.headlineMedium)
        Button({ message = null; lockManager.unlock(onUnlocked) { message = it } }) { Text("Déverrouiller") }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** A dialog: its title, its text fields (label to first value; none asks for a confirmation), what Valider does. */
private class Form(val title: String, val fields: List<Pair<String, String>>, val onConfirm: (List<String>) -> Unit)

private const val PASSWORD = "Mot de passe"

@Composable
fun Home(vm: MainViewModel, theme: String, onOpeningAttachment: () -> Unit, onThemeChange: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(vm) { vm.errors.collect { snackbar.showSnackbar(it) } }
    val projects by vm.projects.collectAsState(emptyList())
    var selectedId by rememberSaveable { mutableStateOf<Long?>(null) }
    val selected = projects.find { it.entity.id == selectedId }
    var form by remember { mutableStateOf<Form?>(null) }
    var password by remember { mutableStateOf("") }
    val edit = remember { mutableStateOf<Note?>(null) }
    val remove = remember { mutableStateOf<Note?>(null) }
    val selectedImage = remember { mutableStateOf<Attachment?>(null) }
    val selectedPdf = remember { mutableStateOf<Attachment?>(null) }
    val editAttachment = remember { mutableStateOf<Attachment?>(null) }
    val openDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) selectedId?.let { vm.addAttachment(it, uri) }
    }
    val createDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) vm.exportBackup(password, uri)
    }
    val openWith: (Attachment) -> Unit = { attachment ->
        scope.launch {
            val uri = vm.share(attachment) ?: return@launch
            onOpeningAttachment()
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, attachment.mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(view, "Ouvrir avec"))
        }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), Arrangement.spacedBy(8.dp)) {
            if (selected == null) {
                Row {
                    listOf("system" to "Système", "light" to "Clair", "dark" to "Sombre").forEach { (mode, label) ->
                        FilterChip(theme == mode, { onThemeChange(mode) }, { Text(label) })
                    }
                }
                Row {
                    TextButton({ form = Form("Nouveau projet", listOf("Titre" to "", "Catégorie" to "")) { vm.addProject(it[0], it[1]) } }) {
                        Text("Nouveau projet")
                    }
                    TextButton({ form = Form("Sauvegarde portable", listOf(PASSWORD to "")) { password = it[0]; createDocument.launch("coffre-maison.backup") } }) {
                        Text("Sauvegarde portable")
                    }
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(projects) { project ->
                        Card(Modifier.fillMaxWidth().clickable { selectedId = project.entity.id }) {
                            Column(Modifier.padding(12.dp)) {
                                Text(project.title, style = MaterialTheme.typography.titleMedium)
                                Text(project.entity.category)
                                Row {
                                    TextButton({
                                        form = Form("Modifier le projet", listOf("Titre" to project.title, "Catégorie" to project.entity.category)) {
                                            vm.updateProject(project, it[0], it[1])
                                        }
                                    }) { Text("Modifier") }
                                    TextButton({
                                        form = Form("Supprimer « ${project.title} », ses notes et ses documents ?", emptyList()) { vm.deleteProject(project) }
                                    }) { Text("Supprimer") }
                                }
                            }
                        }
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ selectedId = null }) { Text("Retour") }
                    Text(selected.title, style = MaterialTheme.typography.titleLarge)
                }
                Row {
                    TextButton({ form = Form("Nouvelle note", listOf("Titre" to "", "Texte" to "")) { vm.addNote(selected.entity.id, it[0], it[1]) } }) {
                        Text("Nouvelle note")
                    }
                    TextButton({ openDocument.launch(arrayOf("*/*")) }) { Text("Ajouter un document") }
                }
                val notes by remember(selected.entity.id) { vm.notes(selected.entity.id) }.collectAsState(emptyList())
                val attachments by remember(selected.entity.id) { vm.attachments(selected.entity.id) }.collectAsState(emptyList())
                val timeline = (notes.map(::TimelineNote) + attachments.map(::TimelineAttachment)).sortedByDescending { it.time }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(timeline.size, contentType = LazyItemsContentType(LazyItemsNullContentType, timeline)) {
                        LazyItemsItemContent(timeline, vm, edit, remove, selectedImage, selectedPdf, editAttachment)(this, it)
                    }
                }
            }
        }
    }

    form?.let { FormDialog(it) { form = null } }
    edit.value?.let { note ->
        FormDialog(Form("Modifier la note", listOf("Titre" to note.title, "Texte" to note.body)) { vm.updateNote(note, it[0], it[1]) }) { edit.value = null }
    }
    remove.value?.let { note -> FormDialog(Form("Supprimer la note « ${note.title} » ?", emptyList()) { vm.deleteNote(note) }) { remove.value = null } }
    editAttachment.value?.let { attachment ->
        val fields = listOf(
            "Titre" to (attachment.title ?: ""),
            "Date (jj/mm/aaaa)" to (attachment.documentDate?.let { DATE_FORMAT.format(it) } ?: ""),
            "Montant (ex. 12.50)" to (attachment.amountCents?.let { "%.2f".format(Locale.ROOT, it / 100.0) } ?: ""),
            "Intervenant" to (attachment.contractor ?: ""),
        )
        FormDialog(Form("Modifier le document", fields) {
            val date = it[1].ifBlank { null }?.let { text -> runCatching { DATE_FORMAT.parse(text)!!.time }.getOrNull() }
            val amount = it[2].ifBlank { null }?.let { text -> text.replace(',', '.').toDoubleOrNull()?.let { value -> Math.round(value * 100) } }
            if (it[1].isNotBlank() && date == null || it[2].isNotBlank() && amount == null) {
                vm.errors.tryEmit("Date ou montant invalide : rien n'est modifié")
            } else {
                vm.updateAttachment(attachment, it[0], date, amount, it[3])
            }
        }) { editAttachment.value = null }
    }
    selectedImage.value?.let { attachment ->
        val image by produceState<ImageBitmap?>(null, attachment) { value = vm.fullImage(attachment) }
        ViewerDialog(attachment, openWith, { selectedImage.value = null }) { image?.let { Image(it, attachment.displayName) } }
    }
    selectedPdf.value?.let { attachment ->
        var page by remember(attachment) { mutableIntStateOf(0) }
        var done by remember(attachment) { mutableStateOf(false) }
        val render by produceState<PdfRender?>(null, attachment, page) { value = vm.renderPdf(attachment, page); done = true }
        ViewerDialog(attachment, openWith, { selectedPdf.value = null }) {
            val pdf = render
            if (pdf != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ page-- }, enabled = page > 0) { Text("Précédente") }
                    Text("${page + 1} / ${pdf.pageCount}")
                    TextButton({ page++ }, enabled = page < pdf.pageCount - 1) { Text("Suivante") }
                }
                Image(pdf.image, "Page ${page + 1}")
            } else if (done) {
                Text("Aucun aperçu pour ce document")
            }
        }
    }
}

@Composable
private fun FormDialog(form: Form, onClose: () -> Unit) {
    val values = remember { form.fields.map { it.second }.toMutableStateList() }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(form.title) },
        text = {
            Column {
                form.fields.forEachIndexed { index, (label) ->
                    OutlinedTextField(values[index], { values[index] = it }, label = { Text(label) },
                        visualTransformation = if (label == PASSWORD) PasswordVisualTransformation() else VisualTransformation.None)
                }
            }
        },
        confirmButton = { TextButton({ onClose(); form.onConfirm(values) }) { Text("Valider") } },
        dismissButton = { TextButton(onClose) { Text("Annuler") } },
    )
}

@Composable
private fun ViewerDialog(attachment: Attachment, openWith: (Attachment) -> Unit, onDismiss: () -> Unit, content: @Composable () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text(attachment.displayName) },
    text = { Column(horizontalAlignment = Alignment.CenterHorizontally) { content() } },
    confirmButton = { TextButton(onDismiss) { Text("Fermer") } },
    dismissButton = { TextButton({ openWith(attachment) }) { Text("Ouvrir avec une autre application") } },
)

internal val DATE_FORMAT = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).apply { isLenient = false }

internal fun TimelineNoteCardBody(entry: TimelineNote, edit: MutableState<Note?>, remove: MutableState<Note?>): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(12.dp)) {
        Text(entry.note.title, style = MaterialTheme.typography.titleMedium)
        Text(entry.note.body)
        Text(DATE_FORMAT.format(Date(entry.time)), style = MaterialTheme.typography.labelSmall)
        Row {
            TextButton({ edit.value = entry.note }) { Text("Modifier") }
            TextButton({ remove.value = entry.note }) { Text("Supprimer") }
        }
    }
}

/** The thumbnail shows once TimelineAttachmentEffect has filled attachmentState. */
internal fun TimelineAttachmentCardBody(
    entry: TimelineAttachment,
    vm: MainViewModel,
    attachmentState: MutableState<Attachment?>,
    editAttachment: MutableState<Attachment?>,
): @Composable ColumnScope.() -> Unit = {
    val attachment = entry.attachment
    Column(Modifier.padding(12.dp)) {
        attachmentState.value?.let { vm.thumbCache[it.entity.id] }?.let { Image(it, "Miniature", Modifier.size(96.dp)) }
        Text(attachment.displayName, style = MaterialTheme.typography.titleMedium)
        listOfNotNull(
            attachment.title,
            attachment.documentDate?.let { DATE_FORMAT.format(Date(it)) },
            attachment.amountCents?.let { "%.2f €".format(Locale.FRANCE, it / 100.0) },
            attachment.contractor,
        ).forEach { Text(it) }
        Row {
            TextButton(TimelineAttachmentEditAction(entry, editAttachment)) { Text("Modifier") }
            TextButton(TimelineAttachmentDeleteAction(vm, entry)) { Text("Supprimer") }
        }
    }
}

internal suspend fun TimelineAttachmentEffect(vm: MainViewModel, entry: TimelineAttachment, attachmentState: MutableState<Attachment?>) {
    vm.thumbnail(entry.attachment)
    attachmentState.value = entry.attachment
}
