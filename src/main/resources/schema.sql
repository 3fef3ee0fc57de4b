create table t_im_taskcollaborate (
    fid bigint primary key,
    fbillid bigint,
    fentitynum varchar(100),
    frequestid varchar(100),
    fcreatetime timestamp
);
