-- GH Viewer fixed tables for MySQL / MariaDB.
-- The per-datasource data tables (<prefix><id>_mrv / _ts) are created by DBSchemaMgr; these
-- tables are read and written by the server, the client and the rules code but created by none.
-- Times are epoch milliseconds (BIGINT). Ids are signed: DBPermissionMgr probes write access
-- with rows whose id is -1, so there are no foreign keys either.
-- Run with: mysql -h <host> -u <user> -p <database> < ghviewer-mysql.sql

-- Plug-ins known to the database. Read as "select A.*, B.active ..." by position, so the columns
-- must stay exactly these five, in this order. id is the plugin.xml uniqueIdentifier.
create table if not exists plugins
(
    numeric_id      int             not null auto_increment,
    id              varchar(255)    not null,
    version         varchar(64),
    description     varchar(1024),
    provider        varchar(255),
    primary key (numeric_id),
    unique key plugins_id_uk (id)
);

-- Datasource of each plug-in; active is 'T' or 'F'.
create table if not exists datasources
(
    name            varchar(255)    not null,
    pluginid        varchar(255)    not null,
    active          char(1)         not null default 'F',
    key datasources_pluginid_idx (pluginid)
);

-- Plug-in configurations (XML); the row with the latest update_date is the one used.
create table if not exists datasource_configs
(
    plugin_numeric_id   int             not null,
    update_date         bigint          not null,
    username            varchar(255),
    hostname            varchar(255),
    config              longtext        not null,
    key datasource_configs_idx (plugin_numeric_id, update_date)
);

-- The running server instance; "select *" is read by position (1 hostname .. 6 rules_port).
create table if not exists running_instance
(
    hostname        varchar(255)    not null,
    starttime       bigint          not null,
    username        varchar(255),
    command_port    int             not null,
    data_port       int             not null,
    rules_port      int             not null
);

-- Saved rule sets; the row with the latest updatetime is the current one.
create table if not exists rulesconfig
(
    updatetime      bigint          not null,
    username        varchar(255),
    hostname        varchar(255),
    gui             longtext,
    engine          longtext,
    primary key (updatetime)
);

-- Rule triggers; status is 'active', 'cleared' or 'suspended'.
create table if not exists rulestriggerstatus
(
    triggerid       int             not null auto_increment,
    rulename        varchar(255)    not null,
    identifier      varchar(1024),
    initialtrigger  bigint,
    lasttrigger     bigint,
    clearedtime     bigint          default null,
    status          varchar(16)     not null default 'active',
    triggertrips    int             not null default 1,
    cleareduser     varchar(255),
    clearedhost     varchar(255),
    primary key (triggerid),
    key rulestriggerstatus_rule_idx (rulename, status)
);

-- Alerts; triggerid is null for alerts raised by a plug-in. alert_level is 'high', 'medium' or
-- 'low'; acknowledged is 'Y' or 'N'.
create table if not exists rulesalertstatus
(
    alertid             int             not null auto_increment,
    alerttime           bigint          not null,
    triggerid           int             default null,
    message             varchar(4000),
    alert_level         varchar(16)     not null default 'high',
    acknowledged        char(1)         not null default 'N',
    knowledgeURL        varchar(1024),
    alertclearedtime    bigint          default null,
    alertcleareduser    varchar(255),
    alertclearedhost    varchar(255),
    primary key (alertid),
    key rulesalertstatus_time_idx (alerttime),
    key rulesalertstatus_trigger_idx (triggerid)
);

-- Alert groups.
create table if not exists rulesalertgroup
(
    groupid         int             not null auto_increment,
    name            varchar(255)    not null,
    primary key (groupid)
);

-- Alert to group links.
create table if not exists rulesalertgrouplink
(
    alertid         int             not null,
    groupid         int             not null,
    primary key (alertid, groupid),
    key rulesalertgrouplink_group_idx (groupid)
);

-- Flex tables, written and read by the flex plug-ins (JMX, PerfMon) through plugins/flex/dao:
-- type (e.g. "JMX") -> method (e.g. an MBean) -> col (an attribute) -> row (e.g. the URL), and one
-- event per sample (time and instance) whose values go to flex_double or flex_long. instance is
-- the probe container's instance id, or -1 for data stored by the server.
create table if not exists flex_type
(
    pk              bigint          not null auto_increment,
    data            varchar(1024)   not null,
    primary key (pk)
);

create table if not exists flex_method
(
    pk              bigint          not null auto_increment,
    type            bigint          not null,
    data            varchar(1024)   not null,
    primary key (pk),
    key flex_method_type_idx (type)
);

create table if not exists flex_col
(
    pk              bigint          not null auto_increment,
    method          bigint          not null,
    data            varchar(1024)   not null,
    primary key (pk),
    key flex_col_method_idx (method)
);

create table if not exists flex_row
(
    pk              bigint          not null auto_increment,
    col             bigint          not null,
    data            varchar(1024)   not null,
    primary key (pk),
    key flex_row_col_idx (col)
);

create table if not exists flex_event
(
    pk              bigint          not null auto_increment,
    millis_1970_utc bigint          not null,
    instance        bigint          not null,
    primary key (pk),
    key flex_event_instance_idx (instance)
);

create table if not exists flex_double
(
    pk              bigint          not null auto_increment,
    row_            bigint          not null,
    event           bigint          not null,
    data            double,
    primary key (pk),
    key flex_double_row_idx (row_, event)
);

create table if not exists flex_long
(
    pk              bigint          not null auto_increment,
    row_            bigint          not null,
    event           bigint          not null,
    data            bigint,
    primary key (pk),
    key flex_long_row_idx (row_, event)
);

-- The procedures the dao classes call; OUT parameter 1 returns the key. Types, methods, columns
-- and rows are cached per JVM only, so INSERT_FLEX_TYPE/_METHOD/_COL/_ROW return the key of an
-- equal entry when there is one and insert only otherwise; events and values are always inserted.
-- The statements end with // (the mysql client's delimiter command).
drop procedure if exists INSERT_FLEX_TYPE;
drop procedure if exists INSERT_FLEX_METHOD;
drop procedure if exists INSERT_FLEX_COL;
drop procedure if exists INSERT_FLEX_ROW;
drop procedure if exists INSERT_FLEX_EVENT;
drop procedure if exists INSERT_FLEX_DOUBLE;
drop procedure if exists INSERT_FLEX_LONG;

delimiter //

create procedure INSERT_FLEX_TYPE(out p_pk bigint, in p_data varchar(1024))
begin
    set p_pk = (select min(pk) from flex_type where data = p_data);
    if p_pk is null then
        insert into flex_type (data) values (p_data);
        set p_pk = last_insert_id();
    end if;
end //

create procedure INSERT_FLEX_METHOD(out p_pk bigint, in p_type bigint, in p_data varchar(1024))
begin
    set p_pk = (select min(pk) from flex_method where type = p_type and data = p_data);
    if p_pk is null then
        insert into flex_method (type, data) values (p_type, p_data);
        set p_pk = last_insert_id();
    end if;
end //

create procedure INSERT_FLEX_COL(out p_pk bigint, in p_method bigint, in p_data varchar(1024))
begin
    set p_pk = (select min(pk) from flex_col where method = p_method and data = p_data);
    if p_pk is null then
        insert into flex_col (method, data) values (p_method, p_data);
        set p_pk = last_insert_id();
    end if;
end //

create procedure INSERT_FLEX_ROW(out p_pk bigint, in p_col bigint, in p_data varchar(1024))
begin
    set p_pk = (select min(pk) from flex_row where col = p_col and data = p_data);
    if p_pk is null then
        insert into flex_row (col, data) values (p_col, p_data);
        set p_pk = last_insert_id();
    end if;
end //

create procedure INSERT_FLEX_EVENT(out p_pk bigint, in p_millis bigint, in p_instance bigint)
begin
    insert into flex_event (millis_1970_utc, instance) values (p_millis, p_instance);
    set p_pk = last_insert_id();
end //

create procedure INSERT_FLEX_DOUBLE(out p_pk bigint, in p_row bigint, in p_event bigint, in p_data double)
begin
    insert into flex_double (row_, event, data) values (p_row, p_event, p_data);
    set p_pk = last_insert_id();
end //

create procedure INSERT_FLEX_LONG(out p_pk bigint, in p_row bigint, in p_event bigint, in p_data bigint)
begin
    insert into flex_long (row_, event, data) values (p_row, p_event, p_data);
    set p_pk = last_insert_id();
end //

delimiter ;

-- Log value measurements, read (never written) by the LogValue plug-in (plugin.custom.LogValue)
-- and the dictionary; an outside writer fills them. COUNTER_DETAILS names the attribute and counter
-- ids. A LOGMEASUREMENT_MRV row is one measured item with up to 5 attributes (ATTR_ID_n, a
-- COUNTER_DETAILS id, and its value). A LOGMEASUREMENT_TS row is one sample of an item in a test
-- execution, with up to 8 numeric and 2 string counters (CTR_ID_n/STRCTR_ID_n, a COUNTER_DETAILS
-- id, and the value); unused pairs stay null. The numbers of pairs are read from the columns, but
-- some queries assume 5 attributes and 8 counters. TIME is epoch ms. As in the tables the server
-- makes, the key columns come first and then TIME; LOGMEASUREMENT_MRV.TIME is the time of the
-- item's last sample. Ids are int: the queries compare attribute ids with COUNTER_DETAILS.ID.
create table if not exists COUNTER_DETAILS
(
    ID              int             not null,
    NAME            varchar(255)    not null,
    primary key (ID)
);

create table if not exists LOGMEASUREMENT_MRV
(
    ID              int             not null auto_increment,
    TIME            bigint,
    ATTR_ID_1       int,
    ATTR_VAL_1      varchar(255),
    ATTR_ID_2       int,
    ATTR_VAL_2      varchar(255),
    ATTR_ID_3       int,
    ATTR_VAL_3      varchar(255),
    ATTR_ID_4       int,
    ATTR_VAL_4      varchar(255),
    ATTR_ID_5       int,
    ATTR_VAL_5      varchar(255),
    primary key (ID)
);

create table if not exists LOGMEASUREMENT_TS
(
    LOGMEASUREMENT_MRV_ID   int     not null,
    EXECUTION_ID    bigint          not null,
    TIME            bigint          not null,
    CTR_ID_1        int,
    CTR_VAL_1       double,
    CTR_ID_2        int,
    CTR_VAL_2       double,
    CTR_ID_3        int,
    CTR_VAL_3       double,
    CTR_ID_4        int,
    CTR_VAL_4       double,
    CTR_ID_5        int,
    CTR_VAL_5       double,
    CTR_ID_6        int,
    CTR_VAL_6       double,
    CTR_ID_7        int,
    CTR_VAL_7       double,
    CTR_ID_8        int,
    CTR_VAL_8       double,
    STRCTR_ID_1     int,
    STRCTR_VAL_1    varchar(255),
    STRCTR_ID_2     int,
    STRCTR_VAL_2    varchar(255),
    key LOGMEASUREMENT_TS_idx (EXECUTION_ID, LOGMEASUREMENT_MRV_ID, TIME)
);
