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
