create table cli (id int primary key, nome varchar(40), cidade varchar(40), valor number(10,2));
create table nota (cli_id int, dados clob);
insert into cli values (1, 'Ana', 'Recife', 10.5);
insert into cli values (2, 'Bia', 'Recife', 20);
insert into cli values (3, 'Caio', 'Olinda', 7.25);
insert into cli values (4, 'Davi', 'Olinda', 3);
insert into nota values (1, '<nota><det><prod>Caneta</prod></det><det><prod>Caderno</prod></det></nota>');
insert into nota values (3, '<nota><det><prod>Lapis</prod></det></nota>');
