/*
 * Asks the user to confirm an e-mail address and a phone number before the main screen opens. init
 * prefills both fields from the stored UserInfoResult and masks the phone input. The confirm
 * button validates the fields, shows a blocking progress dialog and calls updateDataAsync, which
 * sends the data together with the user's IdtAdvo. On a successful reply the new values are saved
 * locally and the session is marked as logged in. Whether the call succeeds or fails,
 * showMainScreen then clears the task and opens MainActivity_.
 */
package br.org.fenmetor.oabconvenio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.widget.EditText;

import br.com.jansenfelipe.androidmask.MaskEditTextChangedListener;
import br.org.fenmetor.oabconvenio.services.CentralServiceHelper;
import br.org.fenmetor.oabconvenio.services.ConvenioService;
import br.org.fenmetor.oabconvenio.to.UserInfoResult;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_confirm_personal_info)
public class ConfirmPersonalInfoActivity extends AppCompatActivity {

    @ViewById
    EditText txtEmail;

    @ViewById
    EditText txtPhone;

    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    public void init() {
        progress = new ProgressDialog(this);
        // The dialog cannot be cancelled, so the user cannot dismiss it while the update is in
        // flight.
        progress.setCancelable(false);


        MaskEditTextChangedListener maskPhone = new MaskEditTextChangedListener("(##)####-#####", txtPhone);
        txtPhone.addTextChangedListener(maskPhone);

        UserInfoResult userInfoResult = UserInfoResult.get(this);
        if (userInfoResult.Email != null && userInfoResult.Email.length() > 0)
            txtEmail.setText(userInfoResult.Email);

        // substring(2) drops the two leading characters, which match the "55" that
        // btnConfirm_Click prefixes before saving.
        if (userInfoResult.Telefone != null && userInfoResult.Telefone.length() > 0)
            txtPhone.setText(userInfoResult.Telefone.substring(2));
    }

    @Click(R.id.btnConfirm)
    public void btnConfirm_Click() {

        final String email = txtEmail.getText().toString();
        final String phone = txtPhone.getText().toString();

        // Old errors are cleared first so that only problems found in this pass are shown.
        txtEmail.setError(null);
        txtPhone.setError(null);

        boolean emailHasError = false;
        boolean phoneHasError = false;

        if (email.length() == 0) {
            txtEmail.setError("Campo E-mail é requerido");
            emailHasError = true;
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            txtEmail.setError("E-mail inválido");
            emailHasError = true;
        }

        if (phone.length() == 0) {
            txtPhone.setError("Campo Telefone é requerido");
            phoneHasError = true;
        }
        else if (!Patterns.PHONE.matcher(phone).matches()) {
            txtPhone.setError("Telefone inválido");
            phoneHasError = true;
        }

        // Both fields are validated before this check, so each one can show its own error in the
        // same pass.
        if (!emailHasError && !phoneHasError) {

            progress.setTitle("Aguarde");
            progress.setMessage("Armazenando informações...");
            progress.show();

            // Non-digits are stripped and 55 is prefixed, so (11)9876-54321 becomes 5511987654321.
            updateDataAsync(email, String.format("55%s", phone.replaceAll("\\D+", "")));
        }
    }

    @Background
    public void updateDataAsync(final String email, final String phone) {

        final UserInfoResult user = UserInfoResult.get(this);
        ConvenioService service = CentralServiceHelper.createService(this, ConvenioService.class);
        Call<Void> result = service.updatePersonalData(user.IdtAdvo, email, phone);

        result.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                // An unsuccessful reply leaves the local copy and the session flag unchanged, yet
                // the main screen still opens.
                if (response.isSuccessful()) {
                    user.Email = email;
                    user.Telefone = phone;
                    user.save(ConfirmPersonalInfoActivity.this);
                    SessionHelper.setLogged(ConfirmPersonalInfoActivity.this, true);
                }
                showMainScreen();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showMainScreen();
            }
        });
    }

    @UiThread
    public void showMainScreen(){
        progress.dismiss();

        Intent intent = new Intent(this, MainActivity_.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing Back on the main
        // screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
