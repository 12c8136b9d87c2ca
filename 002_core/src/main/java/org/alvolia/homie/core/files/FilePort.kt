package org.alvolia.homie.core.files

import org.alvolia.homie.core.persistence.ReadPort
import org.alvolia.homie.core.persistence.WritePort

/**
 * Dosya metadata katalogu icin core CRUD sozlesmesi.
 */
interface FilePort : ReadPort<FileDescriptor, Long>, WritePort<FileDescriptor, Long> {

    /**
     * Dosya kaydini soft-delete olarak isaretler.
     * @param id dosya kimligi
     * @return basarili ise `true`, dosya bulunamadigi durumda `false`
     */
    suspend fun markDeleted(id: Long): Boolean

    /**
     * Belirli bir dosya turune ve statuye ait kayitlari listeler.
     * @param kind aranacak dosya turu
     * @param status aranacak durum
     */
    suspend fun findByKindAndStatus(kind: FileKind, status: FileStatus): List<FileDescriptor>
}
