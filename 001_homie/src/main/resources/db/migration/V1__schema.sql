-- Homie schema: the tables of 001_homie and of the core libraries (core_events, core_file, core_job)

CREATE TABLE owners (
    id        BIGSERIAL PRIMARY KEY,
    name      VARCHAR(255) NOT NULL,
    color     VARCHAR(50),
    is_active BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE buckets (
    id            BIGSERIAL PRIMARY KEY,
    name          VARCHAR(255) NOT NULL,
    description   TEXT,
    color         VARCHAR(50),
    icon          VARCHAR(100),
    display_order INT NOT NULL DEFAULT 0,
    is_active     BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE categories (
    id            BIGSERIAL PRIMARY KEY,
    bucket_id     BIGINT NOT NULL REFERENCES buckets (id),
    name          VARCHAR(255) NOT NULL,
    description   TEXT,
    color         VARCHAR(50),
    icon          VARCHAR(100),
    display_order INT NOT NULL DEFAULT 0,
    is_active     BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE subcategories (
    id            BIGSERIAL PRIMARY KEY,
    category_id   BIGINT NOT NULL REFERENCES categories (id),
    name          VARCHAR(255) NOT NULL,
    description   TEXT,
    color         VARCHAR(50),
    icon          VARCHAR(100),
    display_order INT NOT NULL DEFAULT 0,
    is_active     BOOLEAN NOT NULL DEFAULT TRUE
);

CREATE TABLE accounts (
    id              BIGSERIAL PRIMARY KEY,
    name            VARCHAR(255) NOT NULL,
    account_number  VARCHAR(100),
    type            VARCHAR(50) NOT NULL,
    currency        VARCHAR(10) NOT NULL,
    balance         NUMERIC(19, 2) NOT NULL DEFAULT 0,
    initial_balance NUMERIC(19, 2) NOT NULL DEFAULT 0,
    description     TEXT,
    color           VARCHAR(50),
    icon            VARCHAR(100),
    is_active       BOOLEAN NOT NULL DEFAULT TRUE,
    display_order   INT NOT NULL DEFAULT 0,
    open_at         DATE NOT NULL,
    closed_at       DATE
);

CREATE TABLE account_owners (
    account_id BIGINT NOT NULL REFERENCES accounts (id) ON DELETE CASCADE,
    owner_id   BIGINT NOT NULL REFERENCES owners (id) ON DELETE CASCADE,
    PRIMARY KEY (account_id, owner_id)
);

CREATE TABLE transactions (
    id                    BIGSERIAL PRIMARY KEY,
    account_id            BIGINT NOT NULL REFERENCES accounts (id),
    amount                NUMERIC(19, 2) NOT NULL,
    type                  VARCHAR(50) NOT NULL,
    subcategory_id        BIGINT REFERENCES subcategories (id),
    date                  DATE NOT NULL,
    description           TEXT,
    notes                 TEXT,
    linked_transaction_id BIGINT,
    target_account_id     BIGINT,
    status                VARCHAR(50) NOT NULL,
    is_reconciled         BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE staging_transaction (
    id                      BIGSERIAL PRIMARY KEY,
    transaction_id          VARCHAR(255) NOT NULL,
    description             TEXT NOT NULL,
    amount                  NUMERIC(19, 2) NOT NULL,
    transaction_date        DATE NOT NULL,
    posted_date             DATE,
    account_number          VARCHAR(100) NOT NULL,
    subcategory_name        VARCHAR(255),
    mapped_subcategory_id   BIGINT,
    mapped_account_id       BIGINT,
    linked_staging_tx_id    BIGINT,
    transfer_group_id       VARCHAR(100),
    status                  VARCHAR(50) NOT NULL,
    review_notes            TEXT,
    categorized             BOOLEAN NOT NULL DEFAULT FALSE,
    imported_transaction_id BIGINT,
    imported_at             TIMESTAMPTZ,
    created_at              TIMESTAMPTZ NOT NULL,
    updated_at              TIMESTAMPTZ NOT NULL
);

CREATE TABLE categorization_candidate (
    id                         BIGSERIAL PRIMARY KEY,
    staging_tx_id              BIGINT NOT NULL,
    suggested_subcategory_name VARCHAR(255) NOT NULL,
    score                      NUMERIC(10, 4) NOT NULL,
    confidence                 NUMERIC(10, 4) NOT NULL,
    reasons                    TEXT NOT NULL,
    rule_tags                  TEXT,
    preselected                BOOLEAN NOT NULL DEFAULT FALSE,
    decision                   VARCHAR(50),
    decided_at                 TIMESTAMPTZ,
    created_at                 TIMESTAMPTZ NOT NULL
);

CREATE TABLE pairing_candidate (
    id          BIGSERIAL PRIMARY KEY,
    left_id     BIGINT NOT NULL,
    right_id    BIGINT NOT NULL,
    score       NUMERIC(10, 4) NOT NULL,
    reasons     TEXT NOT NULL,
    preselected BOOLEAN NOT NULL DEFAULT FALSE,
    decision    VARCHAR(50),
    decided_at  TIMESTAMPTZ,
    created_at  TIMESTAMPTZ NOT NULL
);

CREATE TABLE core_events (
    event_id        VARCHAR(64) PRIMARY KEY,
    correlation_id  VARCHAR(255) NOT NULL,
    parent_event_id VARCHAR(64),
    concept         VARCHAR(255) NOT NULL,
    action          VARCHAR(255) NOT NULL,
    type            VARCHAR(50) NOT NULL,
    status          VARCHAR(50) NOT NULL,
    error_type      VARCHAR(50),
    error_code      VARCHAR(255),
    payload         JSONB NOT NULL,
    producer        VARCHAR(255),
    source          VARCHAR(255),
    created_at      TIMESTAMPTZ NOT NULL
);
CREATE INDEX core_events_correlation_idx ON core_events (correlation_id);

CREATE TABLE core_file (
    id                     BIGSERIAL PRIMARY KEY,
    kind                   VARCHAR(50) NOT NULL,
    logical_name           VARCHAR(1000) NOT NULL,
    description            TEXT,
    owner_id               BIGINT,
    project                VARCHAR(255),
    tags                   JSONB NOT NULL DEFAULT '{}',
    content_type           VARCHAR(255),
    size_bytes             BIGINT,
    checksum               VARCHAR(255),
    storage_key            VARCHAR(1000),
    storage_provider       VARCHAR(100),
    status                 VARCHAR(50) NOT NULL,
    created_by_concept     VARCHAR(255),
    created_by_action      VARCHAR(255),
    created_correlation_id VARCHAR(255),
    created_at             TIMESTAMPTZ NOT NULL,
    updated_at             TIMESTAMPTZ NOT NULL
);

CREATE TABLE core_job (
    id                  BIGSERIAL PRIMARY KEY,
    name                VARCHAR(255) NOT NULL,
    description         TEXT,
    trigger_type        VARCHAR(50) NOT NULL,
    enabled             BOOLEAN NOT NULL DEFAULT TRUE,
    interval_seconds    BIGINT,
    target_concept      VARCHAR(255) NOT NULL,
    target_action       VARCHAR(255) NOT NULL,
    default_input       JSONB NOT NULL DEFAULT '{}',
    max_attempts        INT NOT NULL DEFAULT 3,
    backoff_seconds     BIGINT NOT NULL DEFAULT 60,
    status              VARCHAR(50) NOT NULL,
    last_run_at         TIMESTAMPTZ,
    next_run_at         TIMESTAMPTZ,
    last_error_code     VARCHAR(255),
    last_error_message  TEXT,
    attempt             INT NOT NULL DEFAULT 0,
    last_correlation_id VARCHAR(255),
    created_at          TIMESTAMPTZ NOT NULL,
    updated_at          TIMESTAMPTZ NOT NULL
);
