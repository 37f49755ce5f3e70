-- The database and table that Creater reads a user's hours from: geradeWochen for even ISO
-- weeks, ungeradeWochen for odd ones. Load with: mariadb -u root < schema.sql
CREATE DATABASE IF NOT EXISTS stock_db;
USE stock_db;
CREATE TABLE IF NOT EXISTS users (
    username VARCHAR(100) NOT NULL,
    geradeWochen INT NULL,
    ungeradeWochen INT NULL
);
