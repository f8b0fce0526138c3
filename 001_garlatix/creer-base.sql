-- Bases et utilisateur de Garlatix (garlatix pour l'application, garlatix_test pour les tests) ;
-- les servlets créent leurs tables au démarrage.
CREATE DATABASE IF NOT EXISTS garlatix DEFAULT CHARACTER SET utf8;
CREATE DATABASE IF NOT EXISTS garlatix_test DEFAULT CHARACTER SET utf8;
CREATE USER IF NOT EXISTS 'garlatix'@'localhost' IDENTIFIED BY 'garlatix';
GRANT ALL PRIVILEGES ON garlatix.* TO 'garlatix'@'localhost';
GRANT ALL PRIVILEGES ON garlatix_test.* TO 'garlatix'@'localhost';
FLUSH PRIVILEGES;
