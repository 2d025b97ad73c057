var empresa = "Loja Exemplo";
