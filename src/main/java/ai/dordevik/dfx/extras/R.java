package ai.dordevik.dfx.extras;

public final class R {
    private R() {}
}
