-- dexptClient tables, created where missing (run at every start by applicationContext.xml)
CREATE TABLE IF NOT EXISTS sys_message_info (
	fd_message_code VARCHAR(100) NOT NULL PRIMARY KEY,
	fd_message_handler_name VARCHAR(255),
	fd_message_state INT DEFAULT 0,
	fd_message_desc VARCHAR(255),
	fd_message_group_name VARCHAR(100),
	fd_message_type VARCHAR(50),
	fd_business_module VARCHAR(100),
	fd_business_function VARCHAR(100),
	fd_business_para_one VARCHAR(255),
	fd_business_para_two VARCHAR(255),
	fd_business_para_three VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_message_receive (
	fd_message_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	fd_message_code VARCHAR(100),
	fd_message_body LONGTEXT,
	fd_message_state INT,
	fd_message_state_info VARCHAR(390),
	fd_message_receive_time DATETIME,
	fd_message_group_name VARCHAR(100),
	fd_message_operate_time DATETIME,
	fd_message_operate_version INT DEFAULT 0,
	fd_message_operate_info VARCHAR(500)
) DEFAULT CHARSET=utf8mb4;

-- the archive has the columns of its table, in the same order (BackupDao copies with insert ... select *)
CREATE TABLE IF NOT EXISTS sys_message_receive_back LIKE sys_message_receive;

CREATE TABLE IF NOT EXISTS sys_message_send (
	fd_message_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	fd_message_code VARCHAR(100),
	fd_message_body LONGTEXT,
	fd_message_state INT,
	fd_message_send_time DATETIME,
	fd_message_group_name VARCHAR(100),
	fd_message_operate_time DATETIME,
	fd_message_operate_version INT DEFAULT 0,
	fd_message_operate_info VARCHAR(500)
) DEFAULT CHARSET=utf8mb4;

-- the archive has the columns of its table, in the same order (BackupDao copies with insert ... select *)
CREATE TABLE IF NOT EXISTS sys_message_send_back LIKE sys_message_send;
