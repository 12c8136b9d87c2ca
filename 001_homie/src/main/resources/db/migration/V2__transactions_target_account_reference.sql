ALTER TABLE transactions ADD FOREIGN KEY (target_account_id) REFERENCES accounts (id);
