package org.alvolia.homie.backup

// Backup data structure
data class BackupData(
    val owners: List<OwnerBackup>,
    val buckets: List<BucketBackup>,
    val categories: List<CategoryBackup>,
    val subcategories: List<SubcategoryBackup>,
    val accounts: List<AccountBackup>,
    val accountOwners: List<AccountOwnerBackup>,
    val transactions: List<TransactionBackup>
)
