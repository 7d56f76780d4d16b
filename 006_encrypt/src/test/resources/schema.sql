create table if not exists person (id bigint auto_increment primary key, name varchar(2000), phone varchar(2000), city varchar(200));
