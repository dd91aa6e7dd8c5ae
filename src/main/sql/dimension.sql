-- dimension: opened by DbHelperDimension (DB_VERSION 1). MWandDimentionalFrequency lists the
-- rows by name and fills start, end and step (Hz, step > 0, start != end) from columns 2-4.
PRAGMA user_version = 1;

CREATE TABLE dimension (
    id INTEGER PRIMARY KEY,
    name TEXT,
    start TEXT,
    end TEXT,
    step TEXT
);

INSERT INTO dimension (id, name, start, end, step) VALUES (1, 'Delta 1-4 Hz', '1', '4', '0.5');
INSERT INTO dimension (id, name, start, end, step) VALUES (2, 'Theta 4-8 Hz', '4', '8', '0.5');
INSERT INTO dimension (id, name, start, end, step) VALUES (3, 'Alpha 8-13 Hz', '8', '13', '0.5');
INSERT INTO dimension (id, name, start, end, step) VALUES (4, 'Beta 13-30 Hz', '13', '30', '1');
INSERT INTO dimension (id, name, start, end, step) VALUES (5, 'Gamma 30-100 Hz', '30', '100', '5');
