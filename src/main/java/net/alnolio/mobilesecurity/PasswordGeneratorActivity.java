/*
 * Builds a random password from lowercase letters plus any of digits, special characters and
 * uppercase letters that the user ticks. The requested length is split evenly across the chosen
 * categories, and the rounding remainder goes to the lowercase letters. The characters are drawn
 * with SecureRandom and appended in category blocks, then shuffled so the blocks do not stay in
 * order. The result replaces the text of the password field each time the button is pressed.
 */
package net.alnolio.mobilesecurity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGeneratorActivity extends AppCompatActivity {

    Button buttonGenerate;
    CheckBox checkBoxIncludeNumeric;
    CheckBox checkBoxIncludeUpperCase;
    CheckBox checkBoxIncludeSpecial;
    EditText editTextLength;
    EditText editTextPassword;

    final String alphabet = "abcdefghijklmnopqrstuvwxyz";
    final String numeric = "0123456789";
    final String special = "&\"'()\u00e9\u00e8\u00f9_\u00e7\u00e0-+=/@*%|[]<>\u00b2!\u00a7:;.?,$\u20ac\u00a3\u00f8\u00a7";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_generator);

        setTitle(R.string.password_generator_title);

        buttonGenerate = (Button)findViewById(R.id.buttonGenerate);
        checkBoxIncludeNumeric = (CheckBox)findViewById(R.id.checkBoxNumeric);
        checkBoxIncludeUpperCase = (CheckBox)findViewById(R.id.checkBoxUpperCase);
        checkBoxIncludeSpecial = (CheckBox)findViewById(R.id.checkBoxSpecialCharacters);
        editTextLength = (EditText)findViewById(R.id.editTextLength);
        editTextPassword = (EditText)findViewById(R.id.editTextPassword);

        buttonGenerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generatePassword();
            }
        });

    }

    private void generatePassword() {
        Random rand = new SecureRandom();
        String password = "";

        // Eight is the fallback when the length field is empty or not a number, because the parse
        // exception is swallowed.
        int length = 8;
        try {
            length = Integer.parseInt(editTextLength.getText().toString());
        }
        catch(Exception ex) {

        }

        // Lowercase is always one category, so the divisor is between 1 and 4.
        int categoryCount = 1;
        if(checkBoxIncludeNumeric.isChecked())
            ++categoryCount;
        if(checkBoxIncludeSpecial.isChecked())
            ++categoryCount;
        if(checkBoxIncludeUpperCase.isChecked())
            ++categoryCount;

        int numericCount = 0;
        // Each category gets the same share. Example: length 10 with digits and uppercase ticked
        // gives 10 / 3 = 3 each, for 9 characters in total, and the remainder check below raises
        // lowercase to 4. With length 2 and three categories, every share is 0, so all 2
        // characters end up lowercase.
        int alphabeticCount = length / categoryCount;
        int upperCaseCount = 0;
        int specialCount = 0;

        if(checkBoxIncludeNumeric.isChecked())
            numericCount = alphabeticCount;

        if(checkBoxIncludeSpecial.isChecked())
            specialCount = alphabeticCount;

        if(checkBoxIncludeUpperCase.isChecked())
            upperCaseCount = alphabeticCount;

        // The rounding remainder goes to the lowercase letters
        int totalCount = alphabeticCount + numericCount
                           + specialCount + upperCaseCount;
        if(totalCount < length) {
            alphabeticCount += length - totalCount;
        }

        for(int i=0;i<alphabeticCount;i++) {
            password += alphabet.charAt(rand.nextInt(alphabet.length()));
        }

        if(checkBoxIncludeNumeric.isChecked()) {
            for(int i=0;i<numericCount;i++) {
                password += numeric.charAt(rand.nextInt(numeric.length()));
            }
        }

        if(checkBoxIncludeSpecial.isChecked()) {
            for(int i=0;i<specialCount;i++) {
                password += special.charAt(rand.nextInt(special.length()));
            }
        }

        if(checkBoxIncludeUpperCase.isChecked()) {
            for(int i=0;i<upperCaseCount;i++) {
                // The uppercase string has the same length as the lowercase alphabet, so the index
                // range taken from alphabet.length() fits it.
                password += alphabet.toUpperCase().charAt(rand.nextInt(alphabet.length()));
            }
        }

        password = shuffle(password);

        editTextPassword.setText(password);
    }

    /**
     * Shuffles the string by repeatedly removing a uniformly chosen character from what remains
     * and appending it to the output. Every permutation is equally likely, and each character is
     * used exactly once.
     */
    String shuffle(String input){
        Random rand = new SecureRandom();
        String temp = new String(input);
        String output = new String();

        while(temp.length() > 0) {
            int pos = rand.nextInt(temp.length());
            output += temp.charAt(pos);
            temp = temp.substring(0, pos) + temp.substring(pos + 1);
        }

        return output;
    }

}
