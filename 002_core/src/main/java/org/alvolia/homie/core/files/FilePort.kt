package org.alvolia.homie.core.files

import java.time.Instant
import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.core.persistence.WritePort

/**
 * Dosya metadata katalogu icin core CRUD sozlesmesi.
 */
interface FilePort : ReadPort<FileDescriptor, Long>, WritePort<FileDescriptor, Long> {

    /**
     * Dosya kaydini soft-delete olarak isaretler.
     * @param id dosya kimligi
     * @param now silinme zamani
     * @return basarili ise `true`, dosya bulunamadigi durumda `false`
     */
    suspend fun markDeleted(id: Long, now: Instant): Boolean

    /**
     * Belirli bir dosya turune ve statuye ait kayitlari listeler.
     * @param kind aranacak dosya turu
     * @param status aranacak durum
     */
    suspend fun findByKindAndStatus(kind: FileKind, status: FileStatus): List<FileDescriptor>
}
