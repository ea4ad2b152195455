/*
 * Requests pay.getMoney and reads balance, earnings and income-currency details from the
 * response's data object, formatting the income amount for display.
 */
package payment;

import app.config.ApiUrls;
import app.download.ApiResponse;
import com.alvotor.json.JsonBuilder;

public class MoneyRequest extends ApiResponse {
    public int money;

    public int earnMoney;
    public String formattedIncomeMoney;

    public String incomeCurrencyMark;
    public String incomeCurrency;

    public MoneyRequest() {
        setTag(ApiUrls.getTokenIndexUrl() + "method=pay.getMoney");
    }


    @Override
    public void parse() {
        super.parse();
        if (json == null) {
            return;
        }
        JsonBuilder data = json.getObject("data");
        if (data != null) {
            incomeCurrency = data.optString("income_currency", "");
            incomeCurrencyMark = data.optString("income_currency_mark", "");
            earnMoney = data.optInt("earn_money", 0);
            money = data.optInt("money", 0);
            // String.format uses the default locale, so the decimal separator can differ by
            // device; 3.5 becomes "3.50", and a missing income_money becomes "0.00".
            double incomeMoney = data.optDouble("income_money", 0.0);
            formattedIncomeMoney = String.format("%.2f", incomeMoney);
        }

    }
}
