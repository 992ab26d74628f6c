package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/* Ends the backup after a short pause; Backup.end() does not return. */
private val BackupEnder: suspend CoroutineScope.() -> Unit = { delay(1800); Backup.end() }
