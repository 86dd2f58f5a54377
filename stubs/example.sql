-- Example data for crm_de_sales/orders, partitioned by dt: the source partition, a token copy, and
-- the cloud copy in the lake stand-in's folder (lake/acct/cont/...) with one row fewer.
-- The raw local file system writes no .crc files beside the data, as the lake would hold none.
SET fs.file.impl.disable.cache=true;
SET fs.file.impl=org.apache.hadoop.fs.RawLocalFileSystem;

INSERT OVERWRITE DIRECTORY 'data/src/crm_de_sales/orders/dt=20261201' USING orc
SELECT /*+ COALESCE(1) */ * FROM VALUES (1, 'pen'), (2, 'ink'), (3, 'pad') AS orders(id, item);

INSERT OVERWRITE DIRECTORY 'data/tkn/crm_de_sales/orders/dt=20261201' USING orc
SELECT /*+ COALESCE(1) */ * FROM VALUES (1, 'pen'), (2, 'ink'), (3, 'pad') AS orders(id, item);

INSERT OVERWRITE DIRECTORY 'lake/acct/cont/crm_de_sales/orders/dt=20261201' USING orc
SELECT /*+ COALESCE(1) */ * FROM VALUES (1, 'pen'), (2, 'ink') AS orders(id, item);
