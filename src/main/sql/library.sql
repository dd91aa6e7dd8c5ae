-- library: opened by DbHelperLibrary (DB_VERSION 1). Shipped empty; the sync screens fill it
-- from the server, with the ids given there.
PRAGMA user_version = 1;

CREATE TABLE 'group' (
    group_id TEXT,
    name TEXT,
    number TEXT
);

CREATE TABLE list (
    list_id TEXT,
    group_id TEXT,
    name TEXT,
    scan_stat TEXT,
    number TEXT
);

CREATE TABLE element (
    element_id TEXT,
    list_id TEXT,
    name TEXT,
    des TEXT,
    rem TEXT,
    extra TEXT,
    audio TEXT,
    video TEXT,
    location TEXT
);
