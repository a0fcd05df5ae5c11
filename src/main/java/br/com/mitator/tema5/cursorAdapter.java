/*
 * Feeds a ListView of history rows from a cursor, choosing the row layout by the TTIPO column: "A"
 * rows use lista_historico_ati and any other value uses lista_historico_oco. getView moves the
 * shared cursor to the row and inflates a new layout for it. It then attaches a
 * delete-confirmation listener to the row's Bexcluir button and lets the base class fill the row
 * through bindView. The view fields are shared by all rows and are looked up again by findViewAti
 * or findViewOco at each bind, so they only point at the row being bound. A confirmed delete
 * reloads the list for the stored day and swaps in the new cursor.
 */
package br.com.mitator.tema5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class cursorAdapter extends CursorAdapter  {

    /**
     * Used to delete a record with excluir, whose boolean result picks the success or failure
     * path, and to reload the day's list after a delete.
     */
    ControleTabela crud;
    Context  context;
    /**
     * The same cursor given to the base class. getView and the delete handler move it directly,
     * and it is replaced after each successful delete.
     */
    Cursor cursora;
    /**
     * Read in bindView to decide whether each row's delete button is shown and enabled.
     */
    boolean podeApagar;
    /**
     * Passed to CarregarListaApontamentoHistorico when the list is reloaded after a delete.
     */
    String dia;
    /**
     * After a successful delete in an "A" row, this adapter is set on this list again.
     */
    ListView lista;

    /**
     * Child views of the row currently being bound. Every bind overwrites them through findViewAti
     * or findViewOco, so they must be looked up before use and do not stay tied to any earlier
     * row.
     */
    RelativeLayout relativotipo1,relativotipo2;
    TextView Tdescricao,Tequipamento,Thorainicial,Thorafinal,Tticket,Tnota,Tpeso,ThorimetroInicial,Thorimetrofinal,Tcarga,Tdescarga,Tnumero;
    Button Bexcluir;

    public cursorAdapter(Context context, Cursor c, String diaSelecionado,boolean podeApagar,ListView lis) {
        // Flags 0 registers no content observer, so the rows change only when changeCursor is
        // called after a delete.
        super(context, c,0);
        this.context = context;
        cursora = c;
        this.podeApagar = podeApagar;
        dia = diaSelecionado;
        lista = lis;
        crud = new ControleTabela(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // A null TTIPO would throw here, because equals is called on the value read from the
        // cursor.
        if (cursor.getString(cursor.getColumnIndexOrThrow("TTIPO")).equals("A"))
            return LayoutInflater.from(context).inflate(R.layout.lista_historico_ati, parent, false);
        else
            return LayoutInflater.from(context).inflate(R.layout.lista_historico_oco, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // This TTIPO test matches the one in getView, so the fields looked up belong to the layout
        // that was inflated. A column missing from the cursor makes getColumnIndexOrThrow throw.
        if ( cursor.getString(cursor.getColumnIndexOrThrow("TTIPO")).equals("A") ) {
            findViewAti(view);

            Tdescricao.setText( cursor.getString(cursor.getColumnIndexOrThrow("DESCRICAO")) );

            Tequipamento.setText( cursor.getString(cursor.getColumnIndexOrThrow("EQUIPAMENTO")) );

            Thorainicial.setText(cursor.getString(cursor.getColumnIndexOrThrow("DATAHORAINICIAL")));

            Thorafinal.setText(cursor.getString(cursor.getColumnIndexOrThrow("DATAHORAFINAL")));

            // ATIVIDADETIPO "1" opens the note, weight and ticket block, and "3" opens the load
            // and unload block. Any other value collapses both blocks, so a row never keeps the
            // block of another subtype.
            if ( cursor.getString( cursor.getColumnIndexOrThrow("ATIVIDADETIPO")).equals("1")){
                abrirtipo1();
                Tnota.setText( cursor.getString(cursor.getColumnIndexOrThrow("CTE_NOTA")) );
                Tpeso.setText( cursor.getString(cursor.getColumnIndexOrThrow("CTE_PESO")) );
                Tticket.setText( cursor.getString(cursor.getColumnIndexOrThrow("CTE_TICKET")) );
            }else if ( cursor.getString( cursor.getColumnIndexOrThrow("ATIVIDADETIPO")).equals("3")){
                abrirtipo2();
                Tcarga.setText(cursor.getString(cursor.getColumnIndexOrThrow("CARGA")));

                Tdescarga.setText(cursor.getString(cursor.getColumnIndexOrThrow("DESCARGA")));
            }else
                fecharcampos();
        }else{
            findViewOco(view);

            Tdescricao.setText(cursor.getString(cursor.getColumnIndexOrThrow("DESCRICAO")));

            Tequipamento.setText(cursor.getString(cursor.getColumnIndexOrThrow("EQUIPAMENTO")));

            Thorafinal.setText(cursor.getString(cursor.getColumnIndexOrThrow("DATAHORAFINAL")));

            Thorainicial.setText(cursor.getString(cursor.getColumnIndexOrThrow("DATAHORAINICIAL")));

            Thorimetrofinal.setText(cursor.getString(cursor.getColumnIndexOrThrow("HORIMETROFINAL")));

            ThorimetroInicial.setText(cursor.getString(cursor.getColumnIndexOrThrow("HORIMETROINICIAL")));
        }

        // Numbers the rows counting down from the top: with 5 rows, position 0 shows 5 and
        // position 4 shows 1.
        Tnumero.setText(String.valueOf(cursor.getCount() - cursor.getPosition()));

        // Both states are set on every bind. INVISIBLE rather than GONE keeps the button's space,
        // so the row layout is the same whether deletion is allowed or not.
        if ( podeApagar ) {
            Bexcluir.setEnabled(true);
            Bexcluir.setVisibility(View.VISIBLE);
        }else {
            Bexcluir.setEnabled(false);
            Bexcluir.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves the shared cursor to this row before reading TTIPO, because calls for other rows leave
     * it elsewhere. Each call inflates a fresh layout instead of reusing convertView, so the
     * listener below always sits on this row's own button.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
/////////////PEGAR O CURSOR DA POSSIÇÃO CERTA/////////
        cursora.moveToPosition(position);

        //////////////PEGAR O VIEW DE PAI, PEGAR A POSIÇÃO CORRETA DO OUVINTE !!!!!!/////////////////////////////////////////////////////////////
        if ( cursora.getString(cursora.getColumnIndexOrThrow("TTIPO")).equals("A") ) {

           // Inflating here lets the click listener capture this row's final position before the
           // base class binds the view.
           convertView = LayoutInflater.from(context).inflate(R.layout.lista_historico_ati, parent, false);
           Bexcluir = convertView.findViewById(R.id.Bexcluir);
            Bexcluir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alerta;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("  Tem certeza que deseja apagar esse registro?");
                    builder.setMessage("  O registro não podera ser recuperado depois de apagar.\n  Deseja apagar mesmo assim? ");
                    builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The cursor is moved again because, by the time the user confirms,
                            // getView calls for other rows may have moved it. position is the
                            // value captured when this row was built.
                            cursora.moveToPosition(position);
                            // The row's _id and DATADATA identify the record passed to excluir.
                            boolean apagado = crud.excluir(
                                    cursora.getInt(cursora.getColumnIndexOrThrow("_id")),
                                    cursora.getString(cursora.getColumnIndexOrThrow("DATADATA"))
                            );
                            if ( apagado ) {
                                Toast.makeText(context, "Registro Apagado com sucesso!", Toast.LENGTH_LONG).show();
                                // Reloads the stored day and gives the new cursor to the base
                                // class, and changeCursor closes the old one. cursora is
                                // reassigned so that later getView calls and deletes read the new
                                // data.
                                cursora = crud.CarregarListaApontamentoHistorico(dia);
                                changeCursor( cursora );
                                // Setting the adapter on the ListView again makes it rebuild every
                                // row from the new cursor.
                                lista.setAdapter(cursorAdapter.this);
                            }
                            else
                                Toast.makeText(context, "Registro não pode ser apagado!", Toast.LENGTH_LONG).show();
                        }
                    });
                    // A null listener makes "Não" just dismiss the dialog, and setCancelable also
                    // lets the back action dismiss it.
                    builder.setNegativeButton("Não", null);
                    builder.setCancelable(true);

                    alerta = builder.create();
                    alerta.show();
                }
            });

            // The base getView moves the cursor to position. Because convertView is not null, it
            // binds this view through bindView without calling newView.
            return super.getView(position, convertView, parent);

        }else {
            // Same flow as the "A" branch but with the other layout; only the refresh after a
            // delete differs.
            convertView = LayoutInflater.from(context).inflate(R.layout.lista_historico_oco, parent, false);
            Bexcluir = convertView.findViewById(R.id.Bexcluir);

            Bexcluir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alerta;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("  Tem certeza que deseja apagar esse registro?");
                    builder.setMessage("  O registro não podera ser recuperado depois de apagar.\n  Deseja apagar mesmo assim? ");
                    builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cursora.moveToPosition(position);
                            boolean apagado = crud.excluir(
                                    cursora.getInt(cursora.getColumnIndexOrThrow("_id")),
                                    cursora.getString(cursora.getColumnIndexOrThrow("DATADATA"))
                            );
                            if ( apagado) {
                                Toast.makeText(context, "Registro Apagado com sucesso!", Toast.LENGTH_LONG).show();
                                cursora = crud.CarregarListaApontamentoHistorico(dia);
                                changeCursor( cursora );
                                // Only asks the list to redraw from the cursor already swapped in,
                                // so the same adapter instance stays on the ListView.
                                notifyDataSetChanged();
                            }
                            else
                                Toast.makeText(context,"Registro não pode ser apagado!",Toast.LENGTH_LONG).show();
                        }
                    });
                    builder.setNegativeButton("Não", null);
                    builder.setCancelable(true);

                    alerta = builder.create();
                    alerta.show();
                }
            });

            return super.getView(position, convertView, parent);
        }
    }

    private void apertarbotao(int position,Cursor cursor) {

    }

    /**
     * Looks up the fields of the lista_historico_oco layout, which has hour-meter fields and no
     * subtype blocks. The subtype fields keep whatever an earlier "A" row left in them.
     */
    private void findViewOco(View view) {
        Tnumero = view.findViewById(R.id.TextNumero);
        Tdescricao = view.findViewById(R.id.TextDescricao);
        Tequipamento = view.findViewById(R.id.TextEquipamento);
        Thorafinal = view.findViewById(R.id.TextHoraFinal);
        Thorainicial = view.findViewById(R.id.TextHoraInicio);
        Thorimetrofinal = view.findViewById(R.id.TextHorimetroFinal);
        ThorimetroInicial = view.findViewById(R.id.TextHorimetroInicio);
        Bexcluir = view.findViewById(R.id.Bexcluir);
    }

    /**
     * Looks up the fields of the lista_historico_ati layout, including the two subtype blocks that
     * abrirtipo1, abrirtipo2 and fecharcampos resize.
     */
    private void findViewAti(View view){
        Tnumero = view.findViewById(R.id.TextNumero);
        Tdescricao = view.findViewById(R.id.TextDescricao);
        Tequipamento = view.findViewById(R.id.TextEquipamento);
        Thorafinal = view.findViewById(R.id.TextHoraFinal);
        Thorainicial = view.findViewById(R.id.TextHoraInicio);
        relativotipo1 = view.findViewById(R.id.RelativoTipo1);
        relativotipo2 = view.findViewById(R.id.RelativoTipo2);
        Tnota = view.findViewById(R.id.TextNota);
        Tticket = view.findViewById(R.id.TextTicket);
        Tpeso = view.findViewById(R.id.TextPeso);
        Tcarga = view.findViewById(R.id.TextCarga);
        Tdescarga = view.findViewById(R.id.TextDescarga);
        Bexcluir = view.findViewById(R.id.Bexcluir);
    }

    /**
     * Collapses both blocks by setting their height to 0 rather than changing visibility.
     * setLayoutParams must be called again for the new height to take effect.
     */
    private void fecharcampos() {
        ViewGroup.LayoutParams layoutParamtipo1 = relativotipo1.getLayoutParams();
        layoutParamtipo1.height = 0;
        relativotipo1.setLayoutParams(layoutParamtipo1);

        ViewGroup.LayoutParams layoutParamtipo2 = relativotipo2.getLayoutParams();
        layoutParamtipo2.height = 0;
        relativotipo2.setLayoutParams(layoutParamtipo2);
    }

    /**
     * Shows block 1 at its content height and collapses block 2.
     */
    private void abrirtipo1() {
        ViewGroup.LayoutParams layoutParamtipo1 = relativotipo1.getLayoutParams();
        layoutParamtipo1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        relativotipo1.setLayoutParams(layoutParamtipo1);

        ViewGroup.LayoutParams layoutParamtipo2 = relativotipo2.getLayoutParams();
        layoutParamtipo2.height = 0;
        relativotipo2.setLayoutParams(layoutParamtipo2);
    }

    /**
     * Mirror of abrirtipo1: block 2 is shown at its content height and block 1 is collapsed.
     */
    private void abrirtipo2() {
        ViewGroup.LayoutParams layoutParamtipo1 = relativotipo1.getLayoutParams();
        layoutParamtipo1.height = 0;
        relativotipo1.setLayoutParams(layoutParamtipo1);

        ViewGroup.LayoutParams layoutParamtipo2 = relativotipo2.getLayoutParams();
        layoutParamtipo2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        relativotipo2.setLayoutParams(layoutParamtipo2);
    }
}
