CREATE TABLE IF NOT EXISTS tb_ha_proxy (
	Device varchar(255),
	Protocol varchar(16),
	Port varchar(16),
	Password varchar(255),
	VirtualIP varchar(64),
	VirtualIP6 varchar(64),
	Interface varchar(64),
	DataIP varchar(64),
	DataIP6 varchar(64)
);
