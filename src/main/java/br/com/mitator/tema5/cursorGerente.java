/*
 * Feeds an expandable list of summary groups and their details from two levels of cursors. Each
 * group row comes from the cursor passed in and is drawn with one of two layouts chosen by its
 * TIPO column. Expanding a group fetches, through ControleTabela, a child cursor of rows with the
 * same DESCRICAO. getGroupView and getChildView inflate the layout themselves and hand it to the
 * base class, which then calls bindGroupView or bindChildView to fill it.
 */
package br.com.mitator.tema5;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.TextView;

public class cursorGerente extends CursorTreeAdapter {

    private Context context;
    private Cursor cursor;
    private ControleTabela crud;

    /**
     * Child views of the row being bound; the findview methods reassign them on every bind.
     */
    TextView paTqtde, paTpeso, patDescricao, ftEquip, fTpeso, fTqtde, potDescricao, poTqtde;

    public cursorGerente(final Cursor cursor, Context context) {
        super(cursor, context);
        this.context = context;
        this.cursor = cursor;
        crud = new ControleTabela(context);
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Builds the filter as literal SQL text, so a description a'b becomes WHERE DESCRICAO =
        // 'a''b'. A null description skips the escaping and is joined into the clause as the text
        // null.
        String descricao = groupCursor.getString(groupCursor.getColumnIndex("DESCRICAO"));
        // double single quotes so the value cannot break out of the SQL literal
        if (descricao != null)
            descricao = descricao.replace("'", "''");
        return crud.CarregarListaGerenteF(" WHERE DESCRICAO = '" + descricao + "'");
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        if ( cursor.getString(cursor.getColumnIndexOrThrow("TIPO")).equals("A") ) {

            findviewPa(view);

            patDescricao.setText(cursor.getString(cursor.getColumnIndexOrThrow("DESCRICAO")));

            paTqtde.setText(cursor.getString(cursor.getColumnIndexOrThrow("MAXQ")));

            // MAXP is read as an integer and widened to float, so any fraction is dropped. When UM
            // is "t" the value is divided by 1000, so 2500 shows as "2.5 t"; otherwise it shows as
            // 2500.0 followed by the unit.
            float peso = cursor.getInt(cursor.getColumnIndexOrThrow("MAXP"));
            if ( cursor.getString(cursor.getColumnIndexOrThrow("UM")).equals("t") )
                paTpeso.setText(String.valueOf(peso / 1000) + " " + cursor.getString(cursor.getColumnIndex("UM")));
            else
                paTpeso.setText(String.valueOf(peso) + " " + cursor.getString(cursor.getColumnIndex("UM")));

        } else {

            // Groups whose TIPO is not "A" show only the description and the quantity, the two
            // fields that findviewPo looks up.
            findviewPo(view);

            potDescricao.setText(cursor.getString(cursor.getColumnIndexOrThrow("DESCRICAO")) );

            poTqtde.setText(cursor.getString(cursor.getColumnIndexOrThrow("MAXQ")) );
        }
    }

    private void findviewPa(View view) {
        patDescricao = view.findViewById(R.id.TDescricaoP);
        paTqtde = view.findViewById(R.id.TQtdeP);
        paTpeso = view.findViewById(R.id.TPesoP);
    }

    private void findviewPo(View view) {
        potDescricao = view.findViewById(R.id.TDescricaoPo);
        poTqtde = view.findViewById(R.id.TQtdePo);
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        return null;
    }

    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

        findviewF(view);

        ftEquip.setText(cursor.getString(cursor.getColumnIndex("EQUIPAMENTO")));


        // Uses the same weight rule as the groups, so PESO 1500 with UM "t" shows as "1.5 t".
        float peso = cursor.getInt(cursor.getColumnIndexOrThrow("PESO"));
        if ( cursor.getString(cursor.getColumnIndex("UM")).equals("t") )
            fTpeso.setText(String.valueOf(peso / 1000) + " " + cursor.getString(cursor.getColumnIndex("UM")));
        else
            fTpeso.setText(String.valueOf(peso) + " " + cursor.getString(cursor.getColumnIndex("UM")));

        // The suffix follows the child row's own TIPO: " Viagens" for "A" and " Ocorrências" for
        // any other value.
        if (cursor.getString(cursor.getColumnIndex("TIPO")).equals("A"))
                fTqtde.setText(cursor.getString(cursor.getColumnIndex("QTDE")) + " Viagens");
        else
                fTqtde.setText(cursor.getString(cursor.getColumnIndex("QTDE")) + " Ocorrências");
    }

    private void findviewF(View view) {
        ftEquip = view.findViewById(R.id.TEquipamento);
        fTpeso = view.findViewById(R.id.TPeso);
        fTqtde = view.findViewById(R.id.TQtde);
    }

    @Override
    public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Positions the group cursor before reading TIPO so the layout matches the row. The base
        // getGroupView then binds this inflated view instead of reusing convertView.
        cursor.moveToPosition(groupPosition);

        View v;

        if (cursor.getString(cursor.getColumnIndexOrThrow("TIPO")).equals("A"))
            v = LayoutInflater.from(context).inflate(R.layout.lista_gerente_pai_a, parent, false);
        else
            v = LayoutInflater.from(context).inflate(R.layout.lista_gerente_pai_o, parent, false);

         return super.getGroupView(groupPosition, isExpanded, v, parent);
    }

    @Override
    public View getChildView(int groupPosition , int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Always inflates a new child layout, which the base getChildView binds after moving the
        // child cursor to childPosition.
        View v = LayoutInflater.from(context).inflate(R.layout.lista_gerente_filho, parent, false);

         return super.getChildView( groupPosition , childPosition, isLastChild, v, parent);
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        return null;
    }
}
