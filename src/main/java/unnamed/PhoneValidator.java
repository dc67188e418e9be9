package unnamed;

/**
 * Mainland mobile-number check: 11 digits starting with 1.
 */
public final class PhoneValidator {
    private PhoneValidator() {
    }

    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }
}
