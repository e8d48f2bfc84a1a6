-- APSRS security database: the tables the security providers and the audit read and write, and the rows the
-- module needs (the "admin" role with every permission that SecurityAdminProvider checks).
-- Load it into an empty database named apsrs:  psql -h localhost -U postgres -d apsrs -f schema.sql

create sequence security_key_seq start with 1000;

create table subject (
    subject_id             integer primary key,
    login_id               varchar(64) not null unique,
    epassword              varchar(256) not null,
    first_name             varchar(64),
    middle_name            varchar(64),
    last_name              varchar(64),
    prefix                 varchar(16),
    suffix                 varchar(16),
    invalid_logon_attempts integer not null default 0,
    account_locked_status  integer not null default 0,
    password_expiration    timestamp,
    email_address          varchar(256),
    last_update_by         varchar(64),
    last_update            timestamp,
    account_expiration     timestamp
);

-- A role row links a role to one principal ('user' or 'group'); a role group's own row points at itself.
create table role (
    role_id        integer not null,
    principal_id   integer not null,
    principal_type varchar(16) not null
);
create index role_principal_idx on role (principal_id);

create table rolegroup (
    role_id          integer primary key,
    role_name        varchar(64) not null unique,
    role_description varchar(256),
    last_update_by   varchar(64),
    last_update      timestamp
);

create table permission (
    permission_id          integer primary key,
    permission_name        varchar(64) not null unique,
    permission_description varchar(256),
    last_update_by         varchar(64),
    last_update            timestamp
);

create table rolepermission (
    role_id       integer not null,
    permission_id integer not null references permission (permission_id) deferrable initially deferred
);

create table usergroup (
    usergroup_id          integer primary key,
    usergroup_name        varchar(64) not null,
    usergroup_description varchar(256),
    last_update_by        varchar(64),
    last_update           timestamp
);

create table usergroupmember (
    usergroup_id integer not null,
    member_id    integer not null,
    member_type  varchar(16) not null
);
create index usergroupmember_member_idx on usergroupmember (member_id);

-- Audit trail: records of security administration and access failures, and the audit events.
create table audit_record (
    audit_record_id    serial primary key,
    created            timestamp not null default current_timestamp,
    category           varchar(64),
    actor_type         varchar(64),
    actor_key          integer,
    actor_short_name   varchar(256),
    action_code        varchar(32),
    target_type        varchar(64),
    target_key         integer,
    target_short_name  varchar(256),
    target2_type       varchar(64),
    target2_key        integer,
    target2_short_name varchar(256),
    description        text,
    success            boolean
);

create table audit_event (
    audit_event_id     serial primary key,
    created            timestamp not null default current_timestamp,
    event_type         varchar(64),
    action_code        varchar(32),
    actor_short_name   varchar(256),
    actor_type         varchar(64),
    actor_value        varchar(64),
    target_short_name  varchar(256),
    target_type        varchar(64),
    target_value       varchar(64),
    target2_short_name varchar(256),
    target2_type       varchar(64),
    target2_value      varchar(64),
    success_flag       integer,
    description        text
);

-- The administrators' role group and the permissions of the admin API, all granted to it.
insert into rolegroup (role_id, role_name, role_description, last_update_by, last_update)
    values (1, 'admin', 'Administrators', 'system', current_timestamp);
insert into role (role_id, principal_id, principal_type) values (1, 1, 'group');

insert into permission (permission_id, permission_name, permission_description, last_update_by, last_update)
select 100 + ordinality, name, description, 'system', current_timestamp
from unnest(array[
    'addSubject', 'modifySubject', 'removeSubject', 'getSubjects',
    'addRole', 'modifyRole', 'removeRole', 'getRoles',
    'addPrincipalToRole', 'removePrincipalFromRole', 'addPermissionToRole', 'removePermissionFromRole',
    'addPermission', 'modifyPermission', 'removePermission', 'getPermissions',
    'addUserGroup', 'modifyUserGroup', 'removeUserGroup', 'getUserGroups',
    'addMemberToUserGroup', 'removeMemberFromUserGroup'
], array[
    'add subjects', 'modify subjects', 'remove subjects', 'read subjects',
    'add roles', 'modify roles', 'remove roles', 'read roles',
    'add principals to roles', 'remove principals from roles', 'add permissions to roles',
    'remove permissions from roles',
    'add permissions', 'modify permissions', 'remove permissions', 'read permissions',
    'add user groups', 'modify user groups', 'remove user groups', 'read user groups',
    'add members to user groups', 'remove members from user groups'
]) with ordinality as p(name, description, ordinality);

insert into rolepermission (role_id, permission_id) select 1, permission_id from permission;
