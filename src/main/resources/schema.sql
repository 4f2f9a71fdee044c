CREATE TABLE IF NOT EXISTS backend_info (
    host_name VARCHAR(255) NOT NULL PRIMARY KEY,
    address VARCHAR(255) NOT NULL,
    ssh_port INT NOT NULL,
    rest_url VARCHAR(255) NOT NULL,
    user_name VARCHAR(255) NOT NULL,
    password VARCHAR(255) NOT NULL
);
