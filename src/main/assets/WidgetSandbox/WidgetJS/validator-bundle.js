// Placeholder for the widget engine's validator bundle: the real JS bundle is not in this repository.
