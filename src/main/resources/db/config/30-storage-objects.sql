-- Storage objects and the relations between them, as JSON (repository.impl.DBStorageObjectRepository,
-- DBStorageObjRelationRepository): the same records as the storage engine's key-value store.
CREATE TABLE storage_object (
    id text PRIMARY KEY,
    data jsonb NOT NULL
);

CREATE TABLE storage_object_relation (
    id text PRIMARY KEY,
    data jsonb NOT NULL
);
