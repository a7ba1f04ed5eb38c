package app.overlay2;

// The order picks the shape that ArrowIconView draws.
public enum IconType {
    POWER,
    COLLAPSE
}
