/*
 * Defines the app's local SQLite schema and lets Android's SQLiteOpenHelper manage it. The helper
 * calls onCreate when the database file has no schema yet, and creates every table in one pass.
 * When the stored schema version differs from VERSAO, the helper calls onUpgrade if the stored
 * version is lower and onDowngrade if it is higher. Both handlers drop all tables and rebuild them
 * through onCreate. So any version change, in either direction, discards every stored row.
 */
package br.com.mitator.tema5;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BancoDados extends SQLiteOpenHelper {

    /**
     * The helper resolves this file name through the Context into the app's private databases
     * directory and creates the file on first open.
     */
    private static final String NOMEDOBANCO = "banco.db";

    /**
     * The helper compares this value with the version saved in the database file. For example, a
     * device holding version 8 that runs this code with 9 gets onUpgrade(db, 8, 9), which wipes
     * and rebuilds every table.
     */
    private static final Integer VERSAO = 9; // SUBIR PARA FORÇAR ATUALIZAÇÃO BANCO


    /**
     * The constructor does not open the database; the file is opened, and onCreate/onUpgrade run,
     * on the first getReadableDatabase or getWritableDatabase call. The null factory means default
     * cursors are used.
     */
    public BancoDados(Context context) {
        super( context, NOMEDOBANCO, null, VERSAO );
    }

    /**
     * Every table defined here must also appear in the drop lists of onUpgrade and onDowngrade.
     * Otherwise the onCreate call there fails because the table already exists.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        // SQLite treats lengths such as TEXT (100) only as type names for affinity and does not
        // enforce them, so longer values are stored unchanged. ATIVO is the only nullable column
        // here.
        db.execSQL( "CREATE TABLE FUNCIONARIO (" +
                "    _id       INTEGER     PRIMARY KEY AUTOINCREMENT " +
                "                         NOT NULL," +
                "    NOME      TEXT (100)  NOT NULL," +
                "    OBRA      TEXT (150)  NOT NULL," +
                "    LOGIN     INTEGER (6) NOT NULL," +
                "    SENHA     TEXT (50)   NOT NULL, " +
                "    PIS       TEXT (12)   NOT NULL, " +
                "    TIPO      TEXT (1)    NOT NULL, " +
                "    ATIVO     TEXT (1)    " +
                ");" );

        db.execSQL( "CREATE TABLE EQUIPAMENTO (" +
                "    _id          INTEGER    PRIMARY KEY AUTOINCREMENT " +
                "                          NOT NULL," +
                "    EQUIPAMENTO  TEXT (100) NOT NULL" +
                ");" );

        // Without NOT NULL, _id is still filled automatically, because an INTEGER PRIMARY KEY
        // column is the rowid and gets the next value when an insert leaves it null.
        db.execSQL( "CREATE TABLE MOTIVO (" +
                "     _id         INTEGER    PRIMARY KEY AUTOINCREMENT " +
                "                         ," +
                "     DESCRICAO   TEXT (250) NOT NULL," +
                "     TIPO        TEXT (1)   " +
                "); " );

        db.execSQL( "CREATE TABLE ATIVIDADE (" +
                "     _id         INTEGER    PRIMARY KEY AUTOINCREMENT " +
                "                         ," +
                "     DESCRICAO   TEXT (250) NOT NULL " +
                "," +
                "     TIPO        TEXT (1)   " +
                "); " );

        db.execSQL( "CREATE TABLE LOCAL (" +
                "     _id         INTEGER    PRIMARY KEY AUTOINCREMENT " +
                "                         ," +
                "     DESCRICAO   TEXT (250) NOT NULL," +
                "     SITUACAO    TEXT (1)   " +
                "); " );


        db.execSQL( "CREATE TABLE TURNO (" +
                "     _id        INTEGER    PRIMARY KEY AUTOINCREMENT " +
                "                         ," +
                "     HORAINI    TEXT (100) NOT NULL," +
                "     HORAFIN    TEXT (100) NOT NULL," +
                "     DESCRICAO  TEXT (100) NOT NULL " +
                "); " );


        // Columns declared only with REFERENCES have no type, so they keep values exactly as
        // inserted. SQLite checks REFERENCES clauses only when foreign-key enforcement is switched
        // on for the connection, which this class does not do. When an insert omits
        // DATAHORAINICIAL, it is filled with the device's local time as text in the form
        // YYYY-MM-DD HH:MM:SS.
        db.execSQL( "CREATE TABLE APONTAMENTO (" +
                "    _id                         INTEGER    PRIMARY KEY AUTOINCREMENT " +
                "                                       NOT NULL," +
                "    ID                          INTEGER," +
                "     _IDORIGEM                   INTEGER," +
                "     IDORIGEM                    INTEGER," +
                "     IDFUNCIONARIO               REFERENCES FUNCIONARIO (_id) NOT NULL," +
                "    IDEQUIPAMENTO               REFERENCES EQUIPAMENTO (_id) NOT NULL," +
                "    IDMOTIVO                    INTEGER                                 NOT NULL," +
                "     _IDAPONTURNO                REFERENCES APONTURNO (_id) NOT NULL," +
                "     IDAPONTURNO                 INTEGER," +
                "     DATAHORAINICIAL             DEFAULT (DATETIME('now','localtime'))," +
                "    LOCALINICIAL                TEXT (100)," +
                "    HORIMETROINICIAL            INTEGER," +
                "    DATAHORAFINAL               DATETIME," +
                "    LOCALFINAL                  TEXT (100)," +
                "    HORIMETROFINAL              INTEGER," +
                "    TIPO                        TEXT (1)," +
                "     INICIADA                    TEXT (1)," +
                "     CTE_TICKET                  INTEGER," +
                "    CTE_PESO                    FLOAT," +
                "    CTE_NOTA                    INTEGER," +
                "    ABASTECIMENTO               FLOAT," +
                "    IDCARGA                     REFERENCES LOCAL (_id)," +
                "     IDDESCARGA                  REFERENCES LOCAL (_id)," +
                "     COMENTARIO                  TEXT ," +
                "    VERSAO                      INTEGER " +
                "); " );


        // DATAHORA gets the same local-time text default as in APONTAMENTO. IDTURNO is the only
        // table reference here that may be left null.
        db.execSQL( "CREATE TABLE APONTURNO (" +
                "    _id               INTEGER   PRIMARY KEY AUTOINCREMENT" +
                " NOT NULL," +
                "    ID                INTEGER," +
                "    _IDORIGEM         INTEGER," +
                "    IDORIGEM          INTEGER," +
                "    IDFUNCIONARIO     REFERENCES FUNCIONARIO (_id) NOT NULL," +
                "    IDTURNO           REFERENCES TURNO (_id), " +
                "    IDEQUIPAMENTO     REFERENCES EQUIPAMENTO (_id) NOT NULL, " +
                "    DATAHORA          DEFAULT (DATETIME('now','localtime'))," +
                "    LOCAL             TEXT (100)," +
                "    HORIMETRO         INTEGER," +
                "    TIPO              TEXT (1), " +
                "    VERSAO            INTEGER " +
                "); " );



        // Neither column is a key or unique, so the same CHAVE can be inserted more than once, and
        // nothing here decides which row wins.
        db.execSQL( "CREATE TABLE PREFERENCIA (" +
                "     CHAVE       TEXT (250) ," +
                "     VALOR       TEXT (250)   " +
                "); " );


        // With no key or unique constraint, several rows may carry the same TAB value.
        db.execSQL( "CREATE TABLE VERSAO (" +
                "    TAB          TEXT                                   NOT NULL," +
                "    VER              INTEGER                                NOT NULL" +
                "); " );

        db.execSQL( "CREATE TABLE MOVIMENTO (" +
                "    _id         INTEGER    PRIMARY KEY AUTOINCREMENT," +
                "     ATIVO       TEXT       NOT NULL" +
                ");" );

        db.execSQL( "CREATE TABLE GERENTE (" +
                "    _id              INTEGER    PRIMARY KEY AUTOINCREMENT" +
                "                         NOT NULL," +
                "    TIPO             TEXT (1) NOT NULL," +
                "    DESCRICAO        TEXT (100) NOT NULL," +
                "    EQUIPAMENTO      TEXT (100) NOT NULL," +
                "    QTDE             INTEGER  NOT NULL," +
                "    PESO             INTEGER  NOT NULL, " +
                "    UM             TEXT  NOT NULL );" );



        // DATAHORA defaults to the insert time in local time, and ENVIADO is the only column that
        // may be left null.
        db.execSQL( "CREATE TABLE LOG (" +
                "    _id              INTEGER    PRIMARY KEY AUTOINCREMENT" +
                "                        NOT NULL," +
                "                                  ID_EQUIPAMENTO    INTEGER NOT NULL, " +
                "    DATAHORA         DEFAULT (DATETIME('now','localtime')), " +
                "    TIPO             TEXT (1) NOT NULL," +
                "                         DESCRICAO        TEXT (100) NOT NULL," +
                "                       VALOR            TEXT (2000) NOT NULL," +
                "                      ENVIADO          TEXT (1)" +
                "                                   );   " );



    }

    // Recreates every table from scratch, discarding the stored data
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // IF EXISTS keeps a missing table from raising an error. SINCRONIZACAO is dropped here but
        // never created by onCreate, so it is gone after the rebuild.
        db.execSQL( " DROP TABLE IF EXISTS FUNCIONARIO;" );
        db.execSQL( " DROP TABLE IF EXISTS EQUIPAMENTO;" );
        db.execSQL( " DROP TABLE IF EXISTS MOTIVO;" );
        db.execSQL( " DROP TABLE IF EXISTS LOCAL;" );

        db.execSQL( " DROP TABLE IF EXISTS ATIVIDADE;" );
        db.execSQL( " DROP TABLE IF EXISTS TURNO;" );

        db.execSQL( " DROP TABLE IF EXISTS APONTAMENTO;" );
        db.execSQL( " DROP TABLE IF EXISTS APONTURNO;" );
        db.execSQL( " DROP TABLE IF EXISTS VERSAO;" );
        db.execSQL( " DROP TABLE IF EXISTS MOVIMENTO;" );
        db.execSQL( " DROP TABLE IF EXISTS PREFERENCIA;" );
        db.execSQL( " DROP TABLE IF EXISTS SINCRONIZACAO;" );
        db.execSQL( " DROP TABLE IF EXISTS GERENTE;" );
        db.execSQL( " DROP TABLE IF EXISTS LOG;" );

        // This runs only after every table onCreate builds has been dropped, so none of its CREATE
        // TABLE statements finds an existing table.
        onCreate( db );

    }

    /**
     * Without this override, SQLiteOpenHelper throws when the stored version is higher than
     * VERSAO. Here, running an older schema against a newer database wipes and rebuilds it
     * instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The drop list matches onUpgrade's, including SINCRONIZACAO, so both directions leave the
        // same set of empty tables.
        db.execSQL( " DROP TABLE IF EXISTS FUNCIONARIO;" );
        db.execSQL( " DROP TABLE IF EXISTS EQUIPAMENTO;" );
        db.execSQL( " DROP TABLE IF EXISTS MOTIVO;" );
        db.execSQL( " DROP TABLE IF EXISTS LOCAL;" );

        db.execSQL( " DROP TABLE IF EXISTS ATIVIDADE;" );
        db.execSQL( " DROP TABLE IF EXISTS TURNO;" );

        db.execSQL( " DROP TABLE IF EXISTS APONTAMENTO;" );
        db.execSQL( " DROP TABLE IF EXISTS APONTURNO;" );
        db.execSQL( " DROP TABLE IF EXISTS VERSAO;" );
        db.execSQL( " DROP TABLE IF EXISTS MOVIMENTO;" );
        db.execSQL( " DROP TABLE IF EXISTS PREFERENCIA;" );
        db.execSQL( " DROP TABLE IF EXISTS SINCRONIZACAO;" );
        db.execSQL( " DROP TABLE IF EXISTS GERENTE;" );
        db.execSQL( " DROP TABLE IF EXISTS LOG;" );

        // After the rebuild, the helper records newVersion, which is VERSAO, as the database's
        // version, so later opens with the same VERSAO skip both handlers.
        onCreate( db );

    }


}
