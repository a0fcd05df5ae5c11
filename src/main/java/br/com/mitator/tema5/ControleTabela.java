/*
 * Wraps a local SQLite database, obtained through BancoDados, with methods that write and read
 * reference tables (equipment, reasons, shifts, activities, employees, locations), per-table
 * version rows, a MOVIMENTO table, GERENTE records, work records in APONTAMENTO, shift records in
 * APONTURNO, key/value preferences and a LOG table. Most write and load methods open a handle into
 * the shared db field, run one statement or query, and close that handle before returning; load
 * methods move the cursor to its first row first. IniciarAtividade and GravaTurno link each new
 * row to the newest APONTURNO row of TIPO 'I' and the newest APONTAMENTO row of TIPO 'A' by
 * MAX(_id), so they depend on rows being inserted in that order. RegistrarVersao and
 * ConsultaVersao together decide whether a table must be filled again.
 */
package br.com.mitator.tema5;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ControleTabela {

    Cursor c;
    /**
     * Source of database handles; each method asks it for a readable or writable handle when it
     * runs, instead of keeping one open between calls.
     */
    private BancoDados banco;
    /**
     * Reassigned at the start of each method that touches the database; nested calls such as
     * alterarValor into carregarValor, or RegistrarMovimento into ApagaDados, overwrite it, so
     * after a call it holds whatever handle the last inner call opened.
     */
    private SQLiteDatabase db;
    /**
     * Kept so that podeExcluir and excluir can build a WebService.
     */
    Context context;

    /**
     * Static, so it is shared by all instances: holds the text of the last SQLException caught by
     * alterarValor, carregarValor or ExecutarSQL. It is only assigned in those catch blocks, so
     * the message stays until the next failure.
     */
    static String ERRO = "";

    /**
     * Only builds the helper; no database is opened until a method needs one.
     */
    public ControleTabela(Context context){
        banco = new BancoDados(context);

        this.context = context;
    }


    // retorna true quando a versão registrada da tabela é diferente da informada (ou não existe)
    public Boolean ConsultaVersao(int versao, String tabela){

        Cursor cTabela;

        // Any failure while loading the version row counts the same as a missing row, so the
        // method reports that the table needs reloading.
        try {
            cTabela = CarregarListaVersao(tabela);
        } catch (Exception e) {
            cTabela = null;
            e.printStackTrace();
        }

        if (cTabela == null) {
            return true;
        } else {
            // CarregarListaVersao has already moved to the first row; moving again here keeps the
            // reads below on that row whatever the cursor did before.
            cTabela.moveToFirst();
        }
        try {
            // A null VER gives true, and so does an empty result, whose read throws and lands in
            // the catch. Example: stored VER 3 with versao 3 gives false; stored VER 2 with versao
            // 3 gives true.
            if ( cTabela.getString(cTabela.getColumnIndexOrThrow( "VER"   )) == null) {
                return true;
            } else {
                return (cTabela.getInt(cTabela.getColumnIndexOrThrow( "VER"   )) == versao  )? false:true ;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * A null where clause matches every row, so this empties the named table; the name must be an
     * existing table or delete throws.
     */
    public void ApagaDados(String tabela){

        db = banco.getReadableDatabase();
        db.delete(tabela, null, null);
        db.close();

    }

    //VERSAO   --------------------------

    public void RegistrarVersao(String Tabela, int Versao){

        ContentValues valores;
        long resultado;
        valores = new ContentValues();


        db = banco.getWritableDatabase();

        // Removing any earlier row for this table first means repeated registrations leave a
        // single row for it, and ConsultaVersao reads the new value.
        db.execSQL("DELETE FROM VERSAO WHERE TAB = ?", new Object[]{Tabela});
        db.close();

        // The delete and the insert run on separate handles; if the insert fails after the delete,
        // the table has no version row, which ConsultaVersao treats as out of date.
        db = banco.getWritableDatabase();
        valores.put("TAB", Tabela);
        valores.put("VER", Versao);

        //Insere os dados na tabela
        resultado = db.insert("VERSAO", null, valores);
        db.close();

        //Se resultado= -1 registra no log que não foi possível inserir o registro
        if (resultado == -1){
            // The outcome is only written to the log; callers get no return value.
            Log.e("logg", "Erro ao inserir registro");
        }
        else
            Log.e("logg", "Registro inserido com sucesso.");
    }

    //EQUIPAMENTO   --------------------------

    public void RegistrarEquipamento(Boolean Novo, int _id, String Equipamento){

        ContentValues valores;
        valores = new ContentValues();

        String  where;
        db = banco.getWritableDatabase();

        valores.put("EQUIPAMENTO",Equipamento);
        // _id is written in both branches: on insert it sets the key explicitly instead of letting
        // SQLite choose one, on update it rewrites the key with the same value.
        valores.put("_id",_id);

        // Novo selects insert or update; an update for an _id that has no row changes nothing and
        // raises no error.
        if (Novo){

            //Insere os dados na tabela

            db.insert("EQUIPAMENTO", null, valores);

        }
        else {

            where = "_id = " + _id;
            // The where clause is built from the int _id, so it can only hold digits and a sign.
            db.update("EQUIPAMENTO", valores, where,null);

        }

        db.close();
    }

    //MOTIVO   --------------------------

    public void RegistrarMotivo(Boolean Novo, int _id, String Descricao, String Tipo){

        ContentValues valores;
        valores = new ContentValues();

        String  where;
        db = banco.getWritableDatabase();

        valores.put("_id", _id);
        valores.put("DESCRICAO", Descricao);
        valores.put("TIPO", Tipo);


        // Same insert-or-update choice as RegistrarEquipamento, keyed on _id, with TIPO stored as
        // given.
        if (Novo){

            //Insere os dados na tabela

            db.insert("MOTIVO", null, valores);

        }
        else {

            where = "_id = " + _id;
            db.update("MOTIVO", valores, where,null);

        }

        db.close();

    }

    //TURNO   --------------------------

    public void RegistrarTurno(Boolean Novo, int _id, String Descricao, String Horaini, String HoraFin){

        ContentValues valores;
        valores = new ContentValues();

        String  where;
        db = banco.getWritableDatabase();

        valores.put("_id", _id);
        valores.put("DESCRICAO", Descricao);
        // HORAINI and HORAFIN are stored as text; GravaTurno later compares them with TIME(), so
        // they need a form SQLite's time functions accept, such as HH:MM or HH:MM:SS.
        valores.put("HORAINI", Horaini);
        valores.put("HORAFIN", HoraFin);


        if (Novo){

            //Insere os dados na tabela

            db.insert("TURNO", null, valores);

        }
        else {

            where = "_id = " + _id;
            db.update("TURNO", valores, where,null);

        }

        db.close();
    }

    //ATIVIDADE   --------------------------

    public void RegistrarAtividade(Boolean Novo, int _id, String Descricao, String Tipo){

        ContentValues valores;
        valores = new ContentValues();

        String  where;
        db = banco.getWritableDatabase();

        valores.put("_id", _id);
        valores.put("DESCRICAO", Descricao);
        valores.put("TIPO", Tipo);

        // Same insert-or-update choice keyed on _id; CarregarListaApontamentoHistorico later reads
        // DESCRICAO and TIPO from this table for rows of TIPO 'A'.
        if (Novo){

            //Insere os dados na tabela

            db.insert("ATIVIDADE", null, valores);

        }
        else {

            where = "_id = " + _id;
            db.update("ATIVIDADE", valores, where,null);

        }

        db.close();
    }

    //FUNCIONARIO   --------------------------

    public void RegistrarFuncionario(Boolean Novo, int _id, String Nome, String Obra, String Senha, String Login, String Tipo, String PIS){

        ContentValues valores;
        valores = new ContentValues();

        String  where;
        db = banco.getWritableDatabase();

        valores.put("_id", _id);
        valores.put("NOME", Nome);
        valores.put("LOGIN", Login);
        valores.put("OBRA", Obra);
        valores.put("SENHA", Senha);
        valores.put("TIPO", Tipo);
        valores.put("PIS" , PIS);
        // Every insert or update sets ATIVO to 'N', so registering the currently active employee
        // again clears the mark; consultalogin then finds no active employee unless the USUARIO
        // preference restores one.
        valores.put("ATIVO" , "N");
        if (Novo){

            //Insere os dados na tabela

            db.insert("FUNCIONARIO", null, valores);

        }
        else {

            where = "_id = " + _id;
            db.update("FUNCIONARIO", valores, where,null);

        }

        db.close();
    }

    //LOCAL   --------------------------

    public void RegistrarLocal(Boolean Novo, int _id, String Descricao, String Situacao){

        ContentValues valores;
        valores = new ContentValues();

        String  where;
        db = banco.getWritableDatabase();

        valores.put("_id", _id);
        valores.put("DESCRICAO", Descricao);
        valores.put("SITUACAO", Situacao);

        // Same insert-or-update choice keyed on _id; the history queries look up DESCRICAO here
        // for the load and unload locations.
        if (Novo){

            //Insere os dados na tabela

            db.insert("LOCAL", null, valores);

        }
        else {

            where = "_id = " + _id;
            db.update("LOCAL", valores, where,null);

        }

        db.close();

    }

    //MOVIMENTO   --------------------------

    public String RegistrarMovimento(String Ativo){
        long resultado;

        // Empties MOVIMENTO first, so the table is left holding only the row inserted below;
        // ApagaDados opens and closes its own handle before this method opens one.
        ApagaDados("MOVIMENTO");

        ContentValues valores;
        valores = new ContentValues();

        String retorno;
        db = banco.getWritableDatabase();

        valores.put("ATIVO", Ativo);

        //Insere os dados na tabela
        resultado = db.insert("MOVIMENTO", null, valores);
        db.close();

        //Se resultado= -1 avisa ao usuario que não foi possível inserir o registro
        if (resultado == -1){
            retorno = "Erro ao inserir registro";
        }
        else
            retorno = "Registro Inserido com sucesso";


        return retorno;

    }

    //GERENTE   --------------------------

    public String RegistrarGerente(String Equipamento, String Descricao, String Qtde, String Peso,  String Tipo, String UM){
        long resultado;

        ContentValues valores;
        valores = new ContentValues();

        String retorno;
        db = banco.getWritableDatabase();

        // QTDE and PESO arrive as strings and are stored as given; CarregarListaGerenteP totals
        // them with SUM per DESCRICAO.
        valores.put("EQUIPAMENTO", Equipamento);
        valores.put("DESCRICAO", Descricao);
        valores.put("QTDE", Qtde);
        valores.put("PESO", Peso);
        valores.put("TIPO", Tipo);
        valores.put("UM", UM);

        //Insere os dados na tabela
        resultado = db.insert("GERENTE", null, valores);
        db.close();

        //Se resultado= -1 avisa ao usuario que não foi possível inserir o registro
        if (resultado == -1){
            retorno = "Erro ao inserir registro";
        }
        else
            retorno = "Registro Inserido com sucesso";

        return retorno;
    }

    //VERSAO   --------------------------

    public Cursor CarregarListaVersao(String TabelaSearch) {
        //lista a versao da tabela.
        Cursor cursor = null;

        // The table name is bound as an argument; if the query throws, cursor stays null, which
        // ConsultaVersao turns into a request to reload.
        db = banco.getReadableDatabase();
        String sql = "SELECT * FROM VERSAO WHERE TAB = ?;";
        try {
            cursor = db.rawQuery(sql, new String[]{TabelaSearch});
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (cursor !=  null) {
            // moveToFirst lets callers read columns at once; on an empty result it returns false
            // and the cursor stays before the first row.
            cursor.moveToFirst();
        }

        db.close();

        return cursor;
    }


    //EQUIPAMENTO   --------------------------

    public Cursor CarregarListaEquipamento(String Selecao) {
        //lista todas as equipamento.
        Cursor cursor;

        String[] campos =  {"_id", "EQUIPAMENTO"};

        db = banco.getReadableDatabase();

        // Selecao is a raw where clause with no arguments; null returns every row, with columns
        // _id then EQUIPAMENTO.
        cursor = db.query("EQUIPAMENTO", campos, Selecao, null, null, null, null, null);

        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();

        return cursor;
    }

    //MOTIVO   --------------------------

    public Cursor CarregarListaMotivo( String Selecao) {
        //lista todas as motivo.

        Cursor cursor;
        String sql;

        db = banco.getReadableDatabase();

        // Both branches count, per MOTIVO, the APONTAMENTO rows of TIPO 'O' that point at it; the
        // LEFT JOIN keeps reasons never used, whose IDMOTIVO is null and whose QTDE is 0.
        if (Selecao != null) {

            // Selecao is appended after AND, so it must be a complete boolean SQL expression and
            // may refer to A or B; the first condition is in parentheses so the AND applies to
            // both of its alternatives.
            sql = "SELECT " +
                    "  B._id, " +
                    "  A.IDMOTIVO, " +
                    "  B.DESCRICAO, " +
                    "  B.TIPO, " +
                    "  COUNT(A.IDMOTIVO) AS QTDE " +
                    "  FROM " +
                    "   MOTIVO B LEFT OUTER JOIN APONTAMENTO A ON A.IDMOTIVO = B._id AND A.TIPO = 'O' " +
                    "  WHERE " +
                    "   (A.TIPO = 'O' OR A.TIPO IS NULL) " +
                    " AND "+Selecao+" " +
                    " GROUP BY " +
                    "     B._id, " +
                    "       A.IDMOTIVO, " +
                    "  B.DESCRICAO " +
                    " ORDER BY 4 DESC ";
            cursor = db.rawQuery(sql,null);

        } else {
            // ORDER BY 4 sorts by the fourth selected column, B.TIPO, descending, not by the QTDE
            // count, which is the fifth.
            sql = "SELECT " +
                    "  B._id, " +
                    "  A.IDMOTIVO, " +
                    "  B.DESCRICAO, " +
                    "  B.TIPO, " +
                    "  COUNT(A.IDMOTIVO) AS QTDE " +
                    "  FROM " +
                    "   MOTIVO B LEFT OUTER JOIN APONTAMENTO A ON A.IDMOTIVO = B._id AND A.TIPO = 'O' " +
                    "  WHERE " +
                    "   A.TIPO = 'O' OR A.TIPO IS NULL " +
                    "  GROUP BY " +
                    "     B._id, " +
                    "       A.IDMOTIVO, " +
                    "  B.DESCRICAO " +
                    " ORDER BY 4 DESC ";
            cursor = db.rawQuery(sql,null);
        }


        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();

        return cursor;
    }

    //TURNO   --------------------------

    public Cursor CarregarListaTurno( String Selecao) {
        //lista todas as turno.
        Cursor cursor;


        String[] campos =  {"_id", "DESCRICAO", "HORAINI", "HORAFIN"};
        db = banco.getReadableDatabase();


        // Columns come back as _id, DESCRICAO, HORAINI, HORAFIN; null Selecao lists every shift.
        cursor = db.query("TURNO", campos, Selecao, null, null, null, null, null);

        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }

    //ATIVIDADE   --------------------------

    public Cursor CarregarListaAtividade( String Selecao) {
        //lista todas as atividade.
        Cursor cursor;

        String[] campos =  {"_id", "DESCRICAO","TIPO"};

        db = banco.getReadableDatabase();

        // Raw where clause over ATIVIDADE; null lists every activity with its TIPO.
        cursor = db.query("ATIVIDADE", campos, Selecao, null, null, null, null, null);

        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }

    //FUNCIONARIO   --------------------------

    public Cursor CarregarListaFuncionario(String Selecao) {
        //lista todas as funcionario.
        Cursor cursor;
        String[] campos;

        // Includes SENHA and ATIVO; consultalogin and DesativaFuncionario call this with filters
        // on ATIVO to find the active employee.
        campos =  new String []{"_id", "NOME","LOGIN", "OBRA", "SENHA", "ATIVO", "TIPO", "PIS"};
        db = banco.getReadableDatabase();
        cursor = db.query("FUNCIONARIO", campos, Selecao, null, null, null, null, null);

        if (cursor !=  null) {
            cursor.moveToFirst();
        }


        db.close();
        return cursor;
    }

    //LOCAL   --------------------------

    public Cursor CarregarListaLocal(String Selecao) {
        //lista todas as local.
        Cursor cursor;


        String[] campos =  {"_id", "DESCRICAO", "SITUACAO"};
        db = banco.getReadableDatabase();
        // Raw where clause over LOCAL; null lists every location with its SITUACAO.
        cursor = db.query("LOCAL", campos, Selecao, null, null, null, null, null);

        if (cursor !=  null) {
            cursor.moveToFirst();
        }


        db.close();
        return cursor;
    }

    //Movimento   --------------------------

    public Cursor CarregarListaMovimento() {
        //lista todas as Movimento.

        Cursor cursor;

        String[] campos =  {"ATIVO"};
        db = banco.getReadableDatabase();

        // No filter is applied; since RegistrarMovimento empties the table before each insert,
        // only rows added through other paths can make this return more than one row.
        cursor = db.query("MOVIMENTO", campos, null, null, null, null, null, null);

        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }

    //Gerente FUNCIONARIO  --------------------------

    public Cursor CarregarListaGerenteP(String Selecao) {
        //lista os totais do gerente agrupados por descricao.
        Cursor cursor;
        String sql;


        db = banco.getReadableDatabase();

        // Selecao sits between FROM GERENTE and GROUP BY with no space added after it, so it must
        // be empty or a WHERE clause ending in a space, e.g. "WHERE TIPO = 'X' " gives ...FROM
        // GERENTE WHERE TIPO = 'X' GROUP BY.... MAXQ and MAXP hold sums per DESCRICAO, while _id,
        // TIPO and UM come from one row of each group, as SQLite allows for columns outside the
        // aggregate.
        sql = "SELECT  _id, DESCRICAO, TIPO, SUM(QTDE) AS MAXQ, SUM(PESO) AS MAXP , UM FROM GERENTE "+Selecao+ "GROUP BY DESCRICAO ;";
        cursor = db.rawQuery(sql,null);

        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;

    }

    public Cursor CarregarListaGerenteF(String Selecao) {
        //lista os registros do gerente.
        Cursor cursor;
        String sql;


        db = banco.getReadableDatabase();

        // Selecao follows FROM GERENTE directly and is closed by the semicolon, so it is a WHERE
        // or ORDER BY clause, or an empty string to list every row.
        sql = "SELECT _id, EQUIPAMENTO, PESO, DESCRICAO, QTDE, TIPO, UM  FROM GERENTE "+Selecao+";";
        cursor = db.rawQuery(sql,null);


        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;

    }

    //ApontamentoHistorico   --------------------------

    public Cursor CarregarListaApontamentoNotaTicket(String Selecao) {
        //lista nota e ticket dos apontamentos.
        Cursor cursor;



        String[] campos =  {"_id", "CTE_NOTA", "CTE_TICKET"};
        db = banco.getReadableDatabase();

        // Returns only the ticket and invoice fields of APONTAMENTO for a raw where clause.
        cursor = db.query("APONTAMENTO", campos, Selecao, null, null, null, null, null);


        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }



    public Cursor CarregarListaApontamentoHistorico(String data) {
        //lista os apontamentos da data.
        Cursor cursor;
        String sql;

        // One row per APONTAMENTO of the given day joined to its equipment; DESCRICAO comes from
        // ATIVIDADE for TIPO 'A' and from MOTIVO otherwise, because each LEFT JOIN only matches
        // its own TIPO. CARGA and DESCARGA are looked up in LOCAL by subquery and are null when no
        // location has that _id. NUMERO is the SQLite rowid.
        sql = "SELECT A._id                                      AS _id, " +
                "        A.IDEQUIPAMENTO                            AS IDEQUIPAMENTO, " +
                "        A.TIPO                                     AS TTIPO, " +
                "        CASE WHEN A.TIPO = 'A' THEN C.DESCRICAO ELSE D.DESCRICAO END AS DESCRICAO, " +
                "        B.EQUIPAMENTO                              AS EQUIPAMENTO, " +
                "        A.DATAHORAINICIAL                          AS DATA, " +
                "        strftime('%d/%m/%Y',A.DATAHORAINICIAL)     AS DATADATA, " +
                "        strftime('%H:%M:%S',A.DATAHORAINICIAL)     AS DATAHORAINICIAL, " +
                "        A.HORIMETROINICIAL                         AS HORIMETROINICIAL, " +
                "        strftime('%H:%M:%S',A.DATAHORAFINAL)       AS DATAHORAFINAL, " +
                "        A.HORIMETROFINAL                           AS HORIMETROFINAL, " +
                "        C.TIPO                                     AS ATIVIDADETIPO, " +
                "        A.ROWID                                    AS NUMERO, " +
                "        A.CTE_PESO ,A.CTE_TICKET ,A.CTE_NOTA " +
                " ,(SELECT DESCRICAO FROM LOCAL WHERE _id = IDCARGA) AS CARGA " +
                ",(SELECT DESCRICAO FROM LOCAL WHERE _id = IDDESCARGA) AS DESCARGA" +
                "  FROM " +
                "        EQUIPAMENTO B, " +
                "        APONTAMENTO A LEFT OUTER JOIN ATIVIDADE C ON A.IDMOTIVO = C._id  AND A.TIPO = 'A' " +
                "                      LEFT OUTER JOIN MOTIVO D    ON A.IDMOTIVO = D._id AND A.TIPO = 'O' " +
                "  WHERE " +
                "        IDEQUIPAMENTO = B._id " +
                "     AND DATE(DATA) = ? " +
                "   ORDER BY " +
                "       strftime('%H:%M:%S', DATAHORAINICIAL) DESC ";
        db = banco.getReadableDatabase();

        // data is compared with DATE(DATA), so it must be in the YYYY-MM-DD form that DATE()
        // returns; rows are then ordered by time of day alone, latest first, which is enough
        // because they share one date.
        cursor = db.rawQuery(sql, new String[]{data});


        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }

    public Cursor CarregarListaApontamentoHistoricoE(String data, String Selecao) {
        //lista os apontamentos da data com filtro.
        Cursor cursor;
        String sql;

        // Same day filter and join as CarregarListaApontamentoHistorico, but returns the raw
        // IDMOTIVO, IDCARGA and IDDESCARGA instead of looked-up names, and COALESCE takes
        // whichever of the activity or reason descriptions matched.
        sql = "SELECT A._id                                      AS _id, " +
                "        A._id                                      AS numerador, " +
                "        A.IDMOTIVO                                 AS IDMOTIVO, " +
                "        A.IDEQUIPAMENTO                            AS IDEQUIPAMENTO, " +
                "        A.TIPO                                     AS TTIPO, " +
                "        COALESCE(C.DESCRICAO, D.DESCRICAO)         AS DESCRICAO, " +
                "        B.EQUIPAMENTO                              AS EQUIPAMENTO, " +
                "        A.DATAHORAINICIAL                          AS DATA, " +
                "        strftime('%H:%M:%S',A.DATAHORAINICIAL)     AS DATAHORAINICIAL, " +
                "        A.HORIMETROINICIAL                         AS HORIMETROINICIAL, " +
                "        strftime('%H:%M:%S',A.DATAHORAFINAL)       AS DATAHORAFINAL, " +
                "        A.HORIMETROFINAL                           AS HORIMETROFINAL, " +
                "        A.CTE_PESO ,A.CTE_TICKET ,A.CTE_NOTA " +
                ", A.IDCARGA                                 , A.IDDESCARGA                               "+
                "  FROM " +
                "        EQUIPAMENTO B, " +
                "        APONTAMENTO A LEFT OUTER JOIN ATIVIDADE C ON A.IDMOTIVO = C._id  AND A.TIPO = 'A' " +
                "                      LEFT OUTER JOIN MOTIVO D    ON A.IDMOTIVO = D._id AND A.TIPO = 'O' " +
                "  WHERE " +
                "        IDEQUIPAMENTO = B._id " +
                "     AND DATE(DATA) = ? " +
                " AND  "+Selecao+" "+
                "   ORDER BY " +
                "       strftime('%H:%M:%S', DATAHORAINICIAL) DESC ";
        db = banco.getReadableDatabase();

        // Only the date is bound; Selecao is appended after AND as a bare condition, so it must be
        // complete SQL on its own.
        cursor = db.rawQuery(sql, new String[]{data});


        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }

    //ApontamentoHistoricoF   --------------------------

    public Cursor CarregarListaApontamentoHistoricoF(String Selecao) {
        //lista os apontamentos com todos os campos.
        Cursor cursor;


        String[] campos =  {"_id", "IDFUNCIONARIO","IDEQUIPAMENTO", "IDMOTIVO", "_IDAPONTURNO", "DATAHORAINICIAL", "LOCALINICIAL", "HORIMETROINICIAL", "DATAHORAFINAL", "HORIMETROFINAL", "LOCALFINAL", "COMENTARIO", "TIPO", "INICIADA", "CTE_TICKET", "CTE_PESO", "CTE_NOTA","IDCARGA", "IDDESCARGA"};
        db = banco.getReadableDatabase();

        // All listed APONTAMENTO columns for a raw where clause; excluir uses it to fetch the row
        // it sends to the web service.
        cursor = db.query("APONTAMENTO", campos, Selecao, null, null, null, null, null);


        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }



    // insere o apontamento e o vincula ao turno e à atividade de origem
    public boolean IniciarAtividade(ContentValues  values)  {
        long result;

        db = banco.getWritableDatabase();
        // insert returns the new rowid, or -1 on failure; that rowid targets both follow-up
        // updates below.
        result = db.insert("APONTAMENTO", null, values);

        if ( result == -1 ) {
            db.close();
            return false;
        } else {
            // Links the new row to the newest APONTURNO of TIPO 'I', storing both that row's ID
            // column and its local _id; when no such row exists both become null.
            db.execSQL("UPDATE APONTAMENTO " +
                    "SET IDAPONTURNO =  (SELECT ID FROM APONTURNO  WHERE _id = (SELECT MAX(_id) FROM APONTURNO WHERE TIPO = 'I' ) ), " +
                    "       _IDAPONTURNO =  (SELECT MAX(_id) FROM APONTURNO WHERE TIPO = 'I' ) " +
                    "WHERE _id = "+String.valueOf(result));

            // Applies only when the new row has TIPO 'O': it gets the newest TIPO 'A' APONTAMENTO
            // as its origin, again as both ID and local _id.
            db.execSQL("UPDATE APONTAMENTO " +
                    "SET IDORIGEM =  (SELECT ID FROM APONTAMENTO  WHERE _id = (SELECT MAX(_id) FROM APONTAMENTO WHERE TIPO = 'A' ) ), " +
                    "       _IDORIGEM =  (SELECT MAX(_id) FROM APONTAMENTO WHERE TIPO = 'A' ) " +
                    "WHERE TIPO = 'O' AND _id = "+String.valueOf(result));

            // execSQL throws on failure, so reaching here means the insert and both updates ran.
            db.close();
            return true;
        }
    }
    // atualiza o apontamento e grava a data/hora final
    public boolean FinalizarAtividade(String _id, ContentValues  values)  {
        long result = 0;

        db = banco.getWritableDatabase();
        String where = "_id = ?";
        // update returns the number of rows changed, so an unknown _id gives 0 rather than -1 and
        // still takes the success path below.
        result = db.update("APONTAMENTO" , values, where, new String[]{_id});
        db.close();
        if ( result == -1 ) {
            return false;
        } else {
            db = banco.getWritableDatabase();
            // This second step always sets DATAHORAFINAL to the device's current local time and
            // VERSAO to 0, replacing any DATAHORAFINAL passed in values.
            db.execSQL("UPDATE APONTAMENTO " +
                    "SET VERSAO = 0," +
                    "DATAHORAFINAL = DATETIME('NOW','localtime') " +
                    "WHERE _id = ?", new Object[]{_id});
            db.close();
            return true;
        }
    }


    public boolean GravaTurno(String IdFuncionario, String IdEquipamento, String Local, String Horimetro, String Tipo)
    {
        long result = 0 ;
        ContentValues  values = new ContentValues();

        db = banco.getWritableDatabase();

        values.put("IDFUNCIONARIO", IdFuncionario);
        values.put("IDEQUIPAMENTO", IdEquipamento);
        values.put("LOCAL", Local);
        values.put("HORIMETRO", Horimetro);
        values.put("TIPO", Tipo);
        // Every value is stored as text, including VERSAO '0'; rows with Tipo 'I' are the ones
        // IniciarAtividade and the branch below link to as the newest opening record.
        values.put("VERSAO", "0");

        result = db.insert("APONTURNO", null, values);
        db.close();

        if ( result == -1 ) {
            return false;
        } else {
            db = banco.getWritableDatabase();

            // For 'I', IDTURNO becomes the TURNO whose HORAINI to HORAFIN range holds the current
            // local time. BETWEEN needs HORAINI not after HORAFIN, so a range such as 22:00 to
            // 06:00 matches nothing at 23:00 and IDTURNO stays null; with several matches the
            // subquery takes whichever row SQLite returns first.
            if (Tipo.equals("I") ) {
                // The row just inserted is found as MAX(_id), which holds while _id grows with
                // each insert.
                db.execSQL("UPDATE APONTURNO " +
                        "SET IDTURNO =  (SELECT _id FROM TURNO WHERE TIME(DATETIME('now','localtime')) BETWEEN TIME(HORAINI) AND TIME(HORAFIN) ) " +
                        "WHERE _id = (SELECT MAX(_id) FROM APONTURNO)");
            } else {
                // Any other Tipo copies IDTURNO from the newest 'I' row, so the closing record
                // keeps that shift even after the clock has left its range.
                db.execSQL("UPDATE APONTURNO " +
                        "SET IDTURNO =  (SELECT IDTURNO FROM APONTURNO  WHERE _id = (SELECT MAX(_id) FROM APONTURNO WHERE TIPO = 'I' ) ) " +
                        "WHERE _id = (SELECT MAX(_id) FROM APONTURNO) ");

                // Then records that 'I' row as this row's origin, as both ID and local _id, the
                // same way IniciarAtividade links APONTAMENTO rows.
                db.execSQL("UPDATE APONTURNO " +
                        "SET IDORIGEM =  (SELECT ID FROM APONTURNO  WHERE _id = (SELECT MAX(_id) FROM APONTURNO WHERE TIPO = 'I' ) ), " +
                        "       _IDORIGEM =  (SELECT MAX(_id) FROM APONTURNO WHERE TIPO = 'I' ) " +
                        "WHERE _id = (SELECT MAX(_id) FROM APONTURNO)");



            }
            db.close();
            return true;

        }

    }



    // consulta o Ultimo apontamento inserido

    public Cursor UltimoApontamento( String Selecao) {
        Cursor cursor;
        String where;

        String[] campos =  {"_id", "IDFUNCIONARIO","IDEQUIPAMENTO", "IDMOTIVO", "_IDAPONTURNO", "DATAHORAINICIAL", "LOCALINICIAL", "HORIMETROINICIAL", "DATAHORAFINAL", "HORIMETROFINAL", "ABASTECIMENTO", "LOCALFINAL", "COMENTARIO", "TIPO", "INICIADA", "_IDORIGEM", "CTE_TICKET", "CTE_PESO", "CTE_NOTA","IDCARGA", "IDDESCARGA"};
        db = banco.getReadableDatabase();

        // With null, returns the APONTAMENTO row with the highest _id; otherwise Selecao is a TIPO
        // value bound as an argument, e.g. 'A' returns the newest row of TIPO 'A'. An empty table,
        // or no row of that TIPO, gives a cursor with count 0.
        if (Selecao == null) {
            where = " _id = (SELECT MAX(_id)  FROM APONTAMENTO );";
            cursor = db.query("APONTAMENTO", campos, where, null, null, null, null, null);
        } else {
            where = " _id = (SELECT MAX(_id)  FROM APONTAMENTO WHERE TIPO = ?);";
            cursor = db.query("APONTAMENTO", campos, where, new String[]{Selecao}, null, null, null, null);
        }




        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }

    public Cursor UltimoApontamentoEquipamento( String idEquipamento) {
        //ultima ocorrencia do equipamento.
        Cursor cursor;
        String where;

        String[] campos =  {"_id", "IDFUNCIONARIO","IDEQUIPAMENTO", "IDMOTIVO", "_IDAPONTURNO", "DATAHORAINICIAL", "LOCALINICIAL", "HORIMETROINICIAL", "DATAHORAFINAL", "HORIMETROFINAL", "LOCALFINAL", "COMENTARIO", "TIPO", "INICIADA", "CTE_TICKET", "CTE_PESO", "CTE_NOTA","IDCARGA", "IDDESCARGA"};
        db = banco.getReadableDatabase();


        where = " _id = (SELECT MAX(_id)  FROM APONTAMENTO WHERE IDEQUIPAMENTO = ? AND TIPO = 'O');";
        // Newest row of TIPO 'O' for the given equipment; rows of other types are ignored.
        cursor = db.query("APONTAMENTO", campos, where, new String[]{idEquipamento}, null, null, null, null);



        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }


    public Cursor UltimoAponturno( String Selecao) {
        //ultimo registro de turno.
        Cursor cursor;
        String where;

        String[] campos =  {"_id", "IDFUNCIONARIO","IDTURNO", "IDEQUIPAMENTO", "DATAHORA", "LOCAL", "HORIMETRO", "TIPO"};
        db = banco.getReadableDatabase();

        // Selecao does not choose another row: it is ANDed with the newest-row test, so if the
        // newest APONTURNO row fails the filter the cursor is empty rather than holding an older
        // matching row. Example: "TIPO = 'I'" gives an empty result whenever the newest row has
        // another TIPO.
        if (Selecao == null) {
            where = " _id = (SELECT MAX(_id)  FROM APONTURNO )";
            cursor = db.query("APONTURNO", campos, where , null, null, null, null, null);
        } else {
            where = " _id = (SELECT MAX(_id)  FROM APONTURNO ) AND "+Selecao;
            cursor = db.query("APONTURNO", campos, where, null, null, null, null, null);
        }


        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }

    public Cursor UltimoAponturnoEquipamento( String idEquipamento) {
        //ultimo registro de turno do equipamento.
        Cursor cursor;
        String where;

        String[] campos =  {"_id", "IDFUNCIONARIO","IDTURNO", "IDEQUIPAMENTO", "DATAHORA", "LOCAL", "HORIMETRO", "TIPO"};
        db = banco.getReadableDatabase();


        where = " _id = (SELECT MAX(_id)  FROM APONTURNO WHERE IDEQUIPAMENTO = ?)";
        // Newest APONTURNO row of any TIPO for the given equipment, with the equipment id bound as
        // an argument.
        cursor = db.query("APONTURNO", campos, where , new String[]{idEquipamento}, null, null, null, null);

        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }


    public boolean consultalogin(){
        try {
            // Returns true at once when any employee is marked ATIVO 'S'.
            Cursor cF = CarregarListaFuncionario("ATIVO = 'S'");

            cF.moveToFirst();

            if (cF.getCount() > 0 ) {
                return true;
            } else {
                // Otherwise falls back to the USUARIO preference: '12' marks employee 12 active
                // and the list is read again to confirm that row exists; '' fails the length
                // check; 'abc' makes parseInt throw and the catch returns false. carregarValor
                // creates an empty USUARIO entry the first time it is read.
                if (    (carregarValor("USUARIO") != null && carregarValor("USUARIO").length() > 0)  &&  Integer.parseInt(carregarValor("USUARIO")) > 0 ) {
                    if (ExecutarSQL("UPDATE FUNCIONARIO SET ATIVO = 'S' WHERE _id = '"+carregarValor("USUARIO")+"'")) {
                        return CarregarListaFuncionario("ATIVO = 'S'").getCount() > 0;
                    }
                }
            }

            return false;

        } catch (Exception e) {
            return false;
        }

    }

    public void DesativaFuncionario() {
        // Reads the active employees before opening the write handle, then clears each one's mark
        // by _id.
        Cursor cF = CarregarListaFuncionario("ATIVO = 'S' ");
        ContentValues  values;
        String where;

        values = new ContentValues();

        db = banco.getWritableDatabase();

        values.put("ATIVO", "N");
        // The cursor is walked by position; updating each _id leaves the same end state as a
        // single update of every row with ATIVO 'S'.
        for (int i = 0; i < cF.getCount(); i++) {

            cF.moveToPosition(i);
            where = "_id = "+cF.getString(cF.getColumnIndexOrThrow("_id"));
            db.update("FUNCIONARIO" , values, where, null);

        }
        cF.close();
        db.close();
    }

    public void setAtivo(String idFuncionario) {
        // Clearing every active mark first leaves only the given employee active, or none if
        // idFuncionario matches no row.
        DesativaFuncionario();

        ContentValues  values = new ContentValues();
        String where;

        db = banco.getWritableDatabase();

        values.put("ATIVO", "S");

        where = "_id = ?";
        db.update("FUNCIONARIO" , values, where, new String[]{idFuncionario});
        db.close();

    }


    /**
     * Runs a query, not a statement: Selecao must be a full SELECT, and the result cursor is
     * placed on its first row.
     */
    public Cursor execSQL(String Selecao) {

        Cursor cursor;

        db = banco.getReadableDatabase();

        cursor = db.rawQuery(Selecao,null);


        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();

        return cursor;
    }


    public boolean podeExcluir (String data) {
        WebService WebCTE = new WebService(context);
        // Delegates the decision for the given date to WebService; nothing local is checked.
        return WebCTE.podeexcluir(data);

    }

    public Boolean excluir(int _id, String data) {


        //1 pegar dados do Cursor

        Cursor cCTE = CarregarListaApontamentoHistoricoF("  _id = "+String.valueOf(_id)+" ");


        WebService cWebService = new WebService(context);

        // The local row is deleted only when both the date check and the server deletion return
        // true; otherwise the method returns false and the row stays.
        if (cWebService.podeexcluir(data) ) { //se pode excluir ...
            if (cWebService.excluir(cCTE)) // excluido no servidor
            {

                db = banco.getReadableDatabase();
                db.delete("APONTAMENTO", "_id = "+String.valueOf(_id), null);
                db.close();

                return true;
            }

        }

        return false;

    }

    public void alterarValor(String Chave,String Valor){

        // garante que a chave exista antes de atualizar
        carregarValor(Chave);

        db = banco.getReadableDatabase();
        try {
            // Arguments are bound in order, value then key; the call above has already inserted
            // the key with an empty value when it was missing, so this update always has a row to
            // hit.
            db.execSQL("UPDATE PREFERENCIA SET VALOR = ? WHERE CHAVE = ? ", new Object[]{Valor, Chave});
        } catch (SQLException e) {
            // Failure only fills ERRO and the log; the caller is not told.
            ERRO = e.toString();
            Log.e("ERRO_SQL", e.toString());
        }

    }

    public String carregarValor(String Chave) {

        db = banco.getReadableDatabase();
        // IFNULL turns a stored null into an empty string, so callers receive either the stored
        // text or an empty string.
        Cursor c = db.rawQuery("SELECT IFNULL(VALOR,'') FROM PREFERENCIA WHERE CHAVE = ?", new String[]{Chave});

        if (c != null) {
            c.moveToFirst();
        }

        // When several rows share the key, the first row returned is used.
        if (c.getCount() > 0 )
        {
            String valor = c.getString(0);
            c.close();
            return valor;
        }
        else
        {
            c.close();
            try {
                // Inserts the key with an empty value, then calls itself so the second pass finds
                // the new row and returns its empty value.
                db.execSQL("INSERT INTO PREFERENCIA VALUES (?,'')", new Object[]{Chave});
            } catch (SQLException e) {
                ERRO = e.toString();
                Log.e("ERRO_SQL", e.toString());
            }
            return carregarValor(Chave);
        }
    }


    public Cursor ExecutaSelect(String Selecao){
        Cursor cursor;
        // Logs the statement text before running it.
        Log.e("SQL", Selecao );

        db = banco.getReadableDatabase();

        cursor = db.rawQuery(Selecao,null);


        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        // Unlike the Carregar methods, the handle is left open when the cursor is returned.
        return cursor;

    }


    public boolean ExecutarSQL(String Selecao) {

        Log.e("SQL", Selecao );

        // Runs a statement that returns no rows; on SQLException it stores the message in ERRO and
        // returns false, which consultalogin uses to decide whether to check employees again.
        db = banco.getReadableDatabase();

        try
        {
            db.execSQL(Selecao);
            Log.e("REGISTRO_SQL", Selecao );
            return true;

        } catch (SQLException e) {
            ERRO = e.toString();
            Log.e("ERRO_SQL", e.toString() + "\n" +Selecao );
            return false;
        }
    }



    public boolean insertLog(String Tipo, String Descricao, String  Valor) {

        String idEquipamento = "0";

        ContentValues  values = new ContentValues();
        long result = 0;


        // 1 pegar equipamento pelo ultimo Apontamento, senão pelo ultimo turno

        c = UltimoApontamento(null);

        if ((c != null) && (c.getCount() > 0)){
            c.moveToFirst();
            idEquipamento = c.getString(c.getColumnIndexOrThrow("IDEQUIPAMENTO"));
        } else {

            c = UltimoAponturno(null);
            if ((c != null) && (c.getCount() > 0)){
                c.moveToFirst();
                idEquipamento = c.getString(c.getColumnIndexOrThrow("IDEQUIPAMENTO"));
            }
        }

        db = banco.getWritableDatabase();


        values.put("TIPO",Tipo);
        // Forward slashes and backslashes in both texts become '||' before storage, e.g. a/b\c is
        // stored as a||b||c; replaceAll takes a regex, but '/' has no special meaning in one.
        values.put("DESCRICAO",Descricao.replaceAll("/","||").replace("\\", "||"));
        values.put("VALOR",Valor.replaceAll("/","||").replace("\\", "||"));
        values.put("ID_EQUIPAMENTO", idEquipamento);

        result = db.insert("LOG", null, values);
        db.close();

        // True when insert produced a rowid, false when it returned -1.
        return (result != -1);

    }


    public Cursor CarregarListaLog(String Selecao) {
        //lista os registros de log.
        Cursor cursor;


        String[] campos =  {"_id", "TIPO", "DATAHORA", "DESCRICAO", "VALOR", "ID_EQUIPAMENTO"};
        db = banco.getReadableDatabase();

        // insertLog does not set DATAHORA, so the value read here comes from the column's default,
        // or is null if it has none.
        cursor = db.query("LOG", campos, Selecao, null, null, null, null, null);


        if (cursor !=  null) {
            cursor.moveToFirst();
        }

        db.close();
        return cursor;
    }




}
