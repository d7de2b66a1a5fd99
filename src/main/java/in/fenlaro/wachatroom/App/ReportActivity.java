/*
 * Lets the user report a phone number as spam. Tapping the report button checks the input, then
 * writes a ReportSpamNumber holding the trimmed number and the user's own number from SharedP
 * under a new push key in the Firebase "ReportNumber" node. The toolbar's up arrow acts as back.
 */
package in.fenlaro.wachatroom.App;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import in.fenlaro.wachatroom.AppUtils.ReportSpamNumber;
import in.fenlaro.wachatroom.AppUtils.SharedP;
import in.fenlaro.wachatroom.R;

public class ReportActivity extends AppCompatActivity implements View.OnClickListener{
    EditText spamNumberInput;
    Button reportButton;
    int clickedId;
    private DatabaseReference reportRef;
    /**
     * Read once in onCreate, so a change in SharedP after the screen opens is not picked up.
     */
    String userNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        spamNumberInput = (EditText) findViewById(R.id.edit_spamnumber);
        reportButton = (Button) findViewById(R.id.btn_report);
        reportRef = FirebaseDatabase.getInstance().getReference("ReportNumber");
        userNumber = SharedP.getUserNumber(this);

        toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        setTitle("Report");
        reportButton.setOnClickListener(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends the toolbar arrow to the normal back behaviour.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onClick(View view) {
        clickedId = view.getId();

        if (clickedId == R.id.btn_report) {
            // The check uses the trimmed text, as stored, so input that is only spaces fails it.
            if (spamNumberInput.getText().toString().trim().equals("") || spamNumberInput.getText().length() == 0) {
                spamNumberInput.setError("Please enter mobile number");
            } else {
                // push() makes a fresh unique key, so each report becomes its own child and
                // earlier ones are never overwritten.
                String pushID = reportRef.push().getKey();
                ReportSpamNumber reportSpamNumber = new ReportSpamNumber(spamNumberInput.getText().toString().trim(),userNumber);
                reportRef.child(pushID).setValue(reportSpamNumber);
                // Shown as soon as setValue is issued; the result of the write is not checked
                // here.
                Toast toast = Toast.makeText(this,"Number reported successfully",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }
        }
    }
}
