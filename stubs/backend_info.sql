-- backend_info row for the ONTAP stand-in (stubs/standin/OntapStandIn.java) on this machine
INSERT INTO backend_info (host_name, address, ssh_port, rest_url, user_name, password)
VALUES ('ontap1', 'localhost', 2222, 'http://localhost:8088', 'admin', 'stand-in-pw');
