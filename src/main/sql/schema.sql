CREATE DATABASE IF NOT EXISTS brarora CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'brarora'@'localhost' IDENTIFIED BY 'brarora';
GRANT ALL ON brarora.* TO 'brarora'@'localhost';
USE brarora;

CREATE TABLE IF NOT EXISTS database_alias (
  da_alias VARCHAR(50) NOT NULL,
  da_status CHAR(1) NOT NULL DEFAULT 'Y'
);

CREATE TABLE IF NOT EXISTS smtp_auth (
  sa_smtphost VARCHAR(255) NOT NULL,
  sa_user VARCHAR(255),
  sa_password VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS service_mail (
  sm_id INT AUTO_INCREMENT PRIMARY KEY,
  sm_mailhost VARCHAR(255),
  sm_from VARCHAR(255),
  sm_fromname VARCHAR(255),
  sm_title VARCHAR(255),
  sm_content TEXT,
  sm_attachpath VARCHAR(255),
  sm_attach_nname VARCHAR(255),
  sm_senddate DATE,
  sm_sendtime TIME,
  sm_status VARCHAR(10) NOT NULL DEFAULT 'Ready',
  sm_sendokdate DATE,
  sm_sendoktime TIME,
  sm_success INT,
  sm_fail INT
);

CREATE TABLE IF NOT EXISTS service_mail_item (
  smi_id INT AUTO_INCREMENT PRIMARY KEY,
  sm_id INT NOT NULL,
  smi_to VARCHAR(255),
  smi_toname VARCHAR(255),
  smi_cc VARCHAR(255),
  smi_ccname VARCHAR(255),
  smi_bcc VARCHAR(255),
  smi_bccname VARCHAR(255),
  smi_status VARCHAR(10) NOT NULL DEFAULT 'Ready',
  smi_senddate DATE,
  smi_sendtime TIME
);
